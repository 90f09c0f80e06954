/*
 * Checks that the bill parameter form loads joinrelauth from the stored parameter and lets only an
 * admin user switch it off.
 */
package kd.fi.gl.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GLBillParamFormPluginTest {

    /**
     * The user id is filled in by each test; the script shows the form, tries to turn the check
     * off and shows the form again.
     */
    private static final String OPEN = "data data/periods.json\nuser %s\n"
        + "open gl_billparameter kd.fi.gl.formplugin.param.GLBillParamFormPlugin\nshow\nset joinrelauth false\nshow\n";

    @Test
    void onlyAnAdminMaySwitchTheCheckOff() {
        // User 2 gets the no-admin error and the form never shows the value as false, while user 1
        // switches it off with no error.
        String clerk = Runner.run(String.format(OPEN, 2));
        assertTrue(clerk.contains("error: 无系统管理员权限，您无权取消凭证联查关联信息验权。"), clerk);
        assertFalse(clerk.contains("joinrelauth = false"), clerk);
        String admin = Runner.run(String.format(OPEN, 1));
        assertFalse(admin.contains("error:"), admin);
        assertTrue(admin.contains("joinrelauth = true\n> set joinrelauth false\n> show\nform gl_billparameter\n  id = 0\n  joinrelauth = false"), admin);
    }

    @Test
    void startsFromTheStoredParameter() {
        String out = Runner.run("sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'joinrelauth', 'false')\n"
            + "open gl_billparameter kd.fi.gl.formplugin.param.GLBillParamFormPlugin\nshow\n");
        assertTrue(out.contains("joinrelauth = false"), out);
    }
}
