/*
 * Holds one banner's data; RelatedVideosAdapter2 loads the image URL into the banner and opens the
 * link when the banner is tapped.
 */
package com.renlerel.model;

public class BannerItem {
    int id;
    String title;
    String imageUrl;
    String link;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
