/*
 * Holds lowercase names for file formats and device presets and sorts them into video or audio.
 * Anything not on the video list counts as audio.
 */
package com.zenravex.unitube.tools;

import java.util.ArrayList;
import java.util.List;

public class MediaFormat {

    public static String
            MP3 = "mp3",
            MP4 = "mp4",
            WAV = "wav",
            AAC = "aac",
            M4A = "m4a",
            MKA = "mka",
            AVI = "avi",
            WMV = "wmv",
            MKV = "mkv",
            MOV = "mov",
            FLV = "flv",
            F_3GP = "3gp",


    IPHONE = "iphone",
            IPAD = "ipad",
            Original = "original",
            ANDROID_PHONE = "android-phone",
            ANDROID_TABLETSP = "android-tablets";

    /**
     * Builds the list on each call and lowercases the input, so "MP4" matches; the preset names
     * and "original" also count as video.
     */
    public static Boolean isVideo(String ext) {
        List<String> formatsVideo = new ArrayList<>();
        formatsVideo.add(AVI);
        formatsVideo.add(MKV);
        formatsVideo.add(MP4);
        formatsVideo.add(WMV);
        formatsVideo.add(MOV);
        formatsVideo.add(FLV);
        formatsVideo.add(F_3GP);
        formatsVideo.add(IPHONE);
        formatsVideo.add(IPAD);
        formatsVideo.add(ANDROID_PHONE);
        formatsVideo.add(ANDROID_TABLETSP);

        formatsVideo.add(Original);

        return formatsVideo.indexOf(ext.toLowerCase()) != -1;
    }

    /**
     * This is the plain negation of isVideo, so mp3 and aac are audio, but so is any unknown value
     * such as "txt".
     */
    public static Boolean isAudio(String ext) {

        return !isVideo(ext);
    }


}
