// Stand-in for the platform's lock types.
package kd.bos.mutex;

public enum LockType {
    ZK, Auto
}
