package kd.fi.gl.interfaces.service.synbook;

import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 账簿间凭证折算（同步）的公共服务
 */
public interface ISynBookCommonService {

    /**
     * 源与目标科目表的公共维度是否一致（同样的维度、同样的顺序）
     */
    boolean verifyCommonAssist(ComAssistTable src, ComAssistTable target);
}
