/*
 * Holds the text and media of one ad. It is filled either field by field through the no-argument
 * constructor or copied from a bid reply's TapAdResp.MaterialInfo. The copy turns each reply image
 * into an ImageInfo, keeping reply order, and adds at most one video.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/** What an ad shows. materialType indexes AdMaterialType; imageMode 2 is a video ad. */
public class MaterialInfo {
    public String title;
    public String description;
    public int materialType;
    public int imageMode;
    public List<ImageInfo> imageInfoList = new ArrayList<>();
    public List<VideoInfo> videoInfoList = new ArrayList<>();
    public List<HtmlInfo> htmlInfoList = new ArrayList<>();

    public MaterialInfo() {
    }

    MaterialInfo(TapAdResp.MaterialInfo m) {
        title = m.getTitle();
        description = m.getDescription();
        materialType = m.getMaterialType();
        imageMode = m.getImageMode();
        for (TapAdResp.ImageInfo image : m.getImagesList()) imageInfoList.add(new ImageInfo(image));
        // Without a video in the reply the video list stays empty; a copied video keeps
        // VideoInfo's default expireTime of -1.
        if (m.hasVideo()) {
            VideoInfo video = new VideoInfo();
            video.videoUrl = m.getVideo().getUrl();
            video.duration = m.getVideo().getDuration();
            video.width = m.getVideo().getWidth();
            video.height = m.getVideo().getHeight();
            // A video without a cover gets a null coverImage, so readers must check it before use.
            video.coverImage = m.getVideo().hasCover() ? new ImageInfo(m.getVideo().getCover()) : null;
            videoInfoList.add(video);
        }
    }
}
