// Stand-in for the analysis host's buttons whose use is checked.
package com.kingdee.bos.qing.api.model;

public enum ButtonEnum {
    EXPORT
}
