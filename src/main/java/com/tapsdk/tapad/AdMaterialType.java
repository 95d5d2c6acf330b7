package com.tapsdk.tapad;

/** An ad's material, as MaterialInfo.materialType indexes it (5: a playable ad, TapAdNativeImpl.createAdIntent). */
public enum AdMaterialType {
    MaterialType_unknown, MaterialType_image, MaterialType_video, MaterialType_html, MaterialType_image_group, MaterialType_playable
}
