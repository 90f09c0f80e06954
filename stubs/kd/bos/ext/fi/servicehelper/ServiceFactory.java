// Stand-in for the finance extension's service factory: the name under which other apps' finance services are dispatched.
package kd.bos.ext.fi.servicehelper;

public class ServiceFactory {
}
