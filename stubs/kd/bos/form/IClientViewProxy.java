// Stand-in for the platform's client proxy of a view: a control method called on the client is printed.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
