// Stand-in for the platform's operation service: operations run on the stand-in's operation service.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] targets, OperateOption option) {
        return host.Operations.execute(entityNumber, operationKey, Arrays.asList(targets), option);
    }
}
