package com.elvenor.advlib.__remote__.core;

public final class ErrorMsg {

    public static final String html_banner_requires = "HTML AD need com.elvenor.advlib.ui.banner.HTMLBanner";
    public static final String video_banner_requires = "Video AD need com.elvenor.advlib.ui.banner.VideoBanner";

    public static final String user_ok = "OK";
    public static final String perm_acquire_failed = "我们需要电话权限以改进我们的用户体验，请给我们授权，谢谢。";


}
