/*
 * Pairs an int code with a type_pic string; it is not Serializable, and code reads as 0 when never
 * set.
 */
package com.cyrano.tvlauncher.domain;

public class TypepicResponse {

    private int code;

    private String type_pic;

    public void setCode(int code){
        this.code = code;
    }
    public int getCode(){
        return this.code;
    }

    public void setTypePic(String type_pic){
        this.type_pic = type_pic;
    }
    public String getTypePic(){
        return this.type_pic;
    }
}
