// Stand-in for the platform's dispatch service: calls a service of a factory in the app that hosts it.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
