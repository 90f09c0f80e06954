package kd.fi.gl.util;

/**
 * 总账应用：资源所属模块
 */
public class GLApp {

    public static final GLApp instance = new GLApp();

    /** The general ledger's application id, under which its bill parameters are kept. */
    public static final String APP_ID = "83bfebc8000017ac";

    public String formpluginModule() {
        return "fi-gl-formplugin";
    }

    public String mServiceModule() {
        return "fi-gl-mservice";
    }
}
