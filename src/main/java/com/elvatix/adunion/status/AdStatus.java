package com.elvatix.adunion.status;

public class AdStatus {

    public int code;
    public int level;
    public String message;

}
