/* Stand-in for the platform's API (stubs/): the user service a filter may ask for the current user. */
package kd.bos.servicehelper.user;

public class UserService {
}
