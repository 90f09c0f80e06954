// Stand-in for the open-API host's response: status, error code, message and data.
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static OpenApiResult success(Object data) {
        OpenApiResult result = new OpenApiResult();
        result.status = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static OpenApiResult fail(String errorCode, String message) {
        OpenApiResult result = new OpenApiResult();
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
