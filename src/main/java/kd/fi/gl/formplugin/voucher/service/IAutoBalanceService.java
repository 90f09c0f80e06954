/*
 * Contract for extra auto-balance handlers: fields names the entry fields where the key applies,
 * and autoBalance does the balancing for the given argument.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;

/**
 * 自动平衡金额（“=”快捷键）的扩展服务：通过 ShortCutsPlugin.register 注册，焦点在其字段上时也可平衡，
 * 凭证自身的借贷方平衡之后依次调用
 */
public interface IAutoBalanceService {

    /**
     * 焦点在这些分录字段上时按“=”可平衡
     */
    String[] fields();

    void autoBalance(AutoBalanceArg arg);
}
