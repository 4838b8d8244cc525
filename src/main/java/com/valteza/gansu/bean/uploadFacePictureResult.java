/*
 * Reply to a face picture upload, carrying the new head image URL.
 */
package com.valteza.gansu.bean;

public class uploadFacePictureResult extends Result{

    public String headImgUrl;
}
