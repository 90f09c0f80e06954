// Stand-in for the finance extension's default assist values of an account version (taken when an account moves to another account table).
package kd.bos.ext.fi.accountref;

public class AssGrpDefaultVal {
}
