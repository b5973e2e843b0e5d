/*
 * Serializable holder for one banner's image string, so it can travel in a Bundle or Intent.
 */
package com.fensavex.ncgzzf.entity;

import java.io.Serializable;

public class BannerContent implements Serializable {
    String img;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
