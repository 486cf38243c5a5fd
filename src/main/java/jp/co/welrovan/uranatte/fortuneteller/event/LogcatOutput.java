package jp.co.welrovan.uranatte.fortuneteller.event;

import b.a.a.h.a_2;
import b.a.a.h.c_2;
import b.c.b.m;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class LogcatOutput extends c_2 {
    @Override
    public String f() {
        return "out_logcat";
    }

    @Override
    public a_2 b(a_2 config) {
        return config;
    }

    @Override
    public void c(m message) {
        AppUtils.logInfo("PureeOutput: " + message.toString());
    }

}
