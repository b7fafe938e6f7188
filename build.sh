#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the AARs' classes on the class path, links the resources with Debian's aapt into R.java
# and target/resources.ap_, and tells Robolectric where the manifest, assets and resources are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/gen-res/raw $T/test-classes/com/android/tools

res_args=(); packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
        [ -d "$dir/res" ] && python3 - "$dir/res" <<'PY'
# aapt v1 rejects some aapt2-only forms: rewrite them in place
import os, re, sys
frac = set()
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if f.endswith('.xml'):
            frac |= set(re.findall(r'<dimen name="([^"]+)">[^<]*%</dimen>', open(os.path.join(root, f), encoding='utf-8').read()))
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f); s = open(p, encoding='utf-8').read(); o = s
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
        s = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="fraction" name="\1">\2</item>', s)
        for n in frac:
            s = s.replace('@dimen/' + n + '<', '@fraction/' + n + '<').replace('@dimen/' + n + '"', '@fraction/' + n + '"')
        if '/layout' in root:
            s = re.sub(r'"@id/', '"@+id/', s)
        if s != o:
            open(p, 'w', encoding='utf-8').write(s)
PY
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -e "$T/aars/$name.aar" ] && continue
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/test-classes
    fi
done

# raw resources: each folder of src/main/raw-src becomes a zip in res/raw
for src in src/main/raw-src/*/; do
    name=$(basename "$src"); rm -f "$T/gen-res/raw/$name.zip"
    (cd "$src" && zip -q -r -X "../../../../$T/gen-res/raw/$name.zip" .)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
    --min-sdk-version 21 --target-sdk-version 29 -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $T/gen-res "${res_args[@]}" \
    -A src/main/assets --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

here=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$T/resources.ap_
android_custom_package=com.zenravex.unitube
PROPS
