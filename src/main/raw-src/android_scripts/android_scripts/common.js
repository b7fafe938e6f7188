/* Shared helpers, run before each site script. The text is loaded as a javascript: URL, which drops
   line breaks: every statement ends with a semicolon or brace, and there are no line comments. */
(function () {
    if (window.unitubeDL) { return; }
    window.unitubeDL = {
        sources: function () {
            var out = [];
            var els = document.querySelectorAll('video, audio, video source, audio source');
            for (var i = 0; i < els.length; i++) {
                var s = els[i].currentSrc || els[i].src;
                if (s && s.indexOf('blob:') !== 0 && out.indexOf(s) === -1) { out.push(s); }
            }
            return out;
        },
        send: function (url, metadata) {
            if (window.java_obj) { window.java_obj.downloadTap(JSON.stringify({page_url: url, metadata: metadata || ''})); }
        },
        report: function () {
            if (window.java_obj) { window.java_obj.showSource(document.documentElement.outerHTML); }
        },
        button: function (pick) {
            var add = function () {
                if (document.getElementById('unitube-dl')) { return; }
                var b = document.createElement('button');
                b.id = 'unitube-dl';
                b.textContent = 'Download';
                b.style.cssText = 'position:fixed;right:12px;bottom:12px;z-index:2147483647;padding:8px 14px;border:0;border-radius:18px;background:rgb(233,30,99);color:white;';
                b.onclick = function () { var u = pick(); if (u) { window.unitubeDL.send(u, ''); } };
                document.body.appendChild(b);
            };
            if (document.body) { add(); } else { document.addEventListener('DOMContentLoaded', add); }
        }
    };
})();
