/*
 * Plain Gson model of a login response and of a saved account.
 */
package norbetec.app.Models;

public class LoginResponse {
    public Object headers;
    public Object empId;
    public Object pwd;
    public Object status;
    public Object token;
    public Object uid;
}
