/*
 * Part of the backend stand-in (see BackendServer): accounts. XMVailUser registers a device's
 * account (type 0), signs in (1), sets the fake account (2), changes the password (3) and the
 * fake account's password (4), and answers with the account as the app's UserInfo.
 */
package backend;

import java.util.Map;

class Users {

    static void register(BackendServer server) {
        server.add("XMVailUser.ashx", Users::vailUser);
    }

    static Map<String, Object> userInfo(Store.User user) {
        return Json.map("UserID", user.id, "Available", user.availableKb, "IsReal", user.real ? 1 : 0,
                "UserVip", user.vip, "IsExpired", user.expired() ? 1 : 0,
                "AvailableToken", user.availableToken());
    }

    private static Object vailUser(Call call) throws Call.ApiError {
        call.checkToken("timestamp", "imei", "pwd");
        String pwd = call.need("pwd");
        int type = call.needInt("type");
        Store store = call.store;
        if (type == 0) {
            Store.User user = store.newUser(true);
            user.pwd = pwd;
            user.imei = call.need("imei");
            return userInfo(user);
        }
        if (type == 1) {
            Store.User user = null;
            for (Store.User u : store.users.values()) {
                boolean match = !call.get("phone").isEmpty() ? call.get("phone").equals(u.phone)
                        : !call.get("userid").isEmpty() ? call.get("userid").equals(u.id)
                        : u.real && call.get("imei").equals(u.imei);
                if (match && u.real) {
                    user = u;
                }
            }
            if (user == null) {
                throw new Call.ApiError(-3, "no such account");
            }
            if (!user.pwd.equals(pwd)) {
                throw new Call.ApiError(-4, "wrong password");
            }
            user.imei = call.get("imei");
            return userInfo(user);
        }
        Store.User real = store.users.get(call.need("userid"));
        if (real == null || !real.real) {
            throw new Call.ApiError(-3, "no such account");
        }
        if (type == 3) {
            real.pwd = pwd;
            return userInfo(real);
        }
        if (type == 2 || type == 4) {
            if (pwd.equals(real.pwd)) {
                throw new Call.ApiError(-5, "the fake password must differ from the real one");
            }
            Store.User fake = store.users.get(real.fakeId);
            if (fake == null) {
                fake = store.newUser(false);
                real.fakeId = fake.id;
            }
            fake.pwd = pwd;
            return userInfo(fake);
        }
        throw new Call.ApiError(-1, "bad field: type");
    }
}
