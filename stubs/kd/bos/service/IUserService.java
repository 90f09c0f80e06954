// Stand-in for the platform's user service of a view: the current user.
package kd.bos.service;

public interface IUserService {
    long getCurrentUserId();
}
