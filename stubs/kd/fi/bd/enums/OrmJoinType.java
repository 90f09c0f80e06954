// Stand-in for the base module's join kinds of a dynamic ORM over flex values.
package kd.fi.bd.enums;

public enum OrmJoinType {
    LEFT, INNER, FORCE_INNER
}
