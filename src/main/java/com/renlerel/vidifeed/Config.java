package com.renlerel.vidifeed;

public class Config {
    public static final int VIDEOS_PER_PAGE = 10;
}
