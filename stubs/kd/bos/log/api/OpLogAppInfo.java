// Stand-in for the platform's operation-log entry: user, client, app, business object, time, operation name and description.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private long userID;
    private String clientType;
    private String clientIP;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String opKey;
    private String opName;
    private String opDescription;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getUserID() {
        return userID;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public Date getOpTime() {
        return opTime;
    }

    /** The operation key and its name. */
    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName.loadKDString();
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    /** The description: its text filled with the arguments. */
    public void setOpDesc(MultiLangEnumBridge opDesc, Object... args) {
        this.opDescription = String.format(opDesc.loadKDString(), args);
    }

    public String getOpDescription() {
        return opDescription;
    }
}
