/*
 * Part of the backend stand-in (see BackendServer): the phone and the account page. XMSetMobileCode
 * issues an SMS code per phone and purpose (otype 0 bind, 1 log in) and prints it to the log instead
 * of sending it; XMBindMobile binds the phone with its code; XMVailCode logs in by phone and code and
 * answers the account's user id; XMGetMeCount answers the account page's figures (MyInfo), with the
 * banner image and the pages it links to served under /account/.
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

class Account {

    private static final Random random = new Random();

    static void register(BackendServer server) {
        server.add("XMSetMobileCode.ashx", Account::setMobileCode);
        server.add("XMBindMobile.ashx", Account::bindMobile);
        server.add("XMVailCode.ashx", Account::vailCode);
        server.add("XMGetMeCount.ashx", Account::getMeCount);
        server.addContext("/account/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/account/".length());
            if (name.equals("banner.png")) {
                BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x2E7CF6));
                g.fillRect(0, 0, 400, 100);
                g.setColor(Color.WHITE);
                g.fillRect(20, 40, 360, 20);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                BackendServer.send(exchange, 200, "image/png", png.toByteArray());
            } else {
                BackendServer.send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>" + name.replace(".html", "") + "</h1></body></html>");
            }
        });
    }

    private static Store.User byPhone(Store store, String phone) {
        for (Store.User user : store.users.values()) {
            if (user.real && !phone.isEmpty() && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    private static Object setMobileCode(Call call) throws Call.ApiError {
        call.checkToken("timestamp", "phone");
        String phone = call.need("phone");
        int otype = call.needInt("otype");
        if (!phone.matches("1[0-9]{10}")) {
            throw new Call.ApiError(-1, "Not a mobile phone number: " + phone);
        }
        if (otype == 1 && byPhone(call.store, phone) == null) {
            throw new Call.ApiError(-3, "No account is bound to this phone number");
        }
        // four digits: the code boxes of PhoneCodeActivity take four
        String code = String.format("%04d", random.nextInt(10000));
        call.store.smsCodes.put(otype + ":" + phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return "";
    }

    /** Uses up the code last issued for this phone and purpose. */
    private static void takeCode(Call call, int otype) throws Call.ApiError {
        String key = otype + ":" + call.need("phone");
        if (!call.need("code").equals(call.store.smsCodes.get(key))) {
            throw new Call.ApiError(-6, "The code is wrong, please check it or get a new one");
        }
        call.store.smsCodes.remove(key);
    }

    private static Object bindMobile(Call call) throws Call.ApiError {
        Store.User user = call.user();
        takeCode(call, 0);
        Store.User other = byPhone(call.store, call.get("phone"));
        if (other != null && other != user) {
            throw new Call.ApiError(-7, "This phone number is bound to another account");
        }
        user.phone = call.get("phone");
        return "";
    }

    private static Object vailCode(Call call) throws Call.ApiError {
        call.checkToken("timestamp", "phone", "imei");
        takeCode(call, 1);
        Store.User user = byPhone(call.store, call.get("phone"));
        if (user == null) {
            throw new Call.ApiError(-3, "No account is bound to this phone number");
        }
        return user.id;
    }

    private static String size(long kb) {
        return kb < 1024 ? kb + " KB" : kb < 1024 * 1024 ? String.format(Locale.US, "%.1f MB", kb / 1024.0)
                : String.format(Locale.US, "%.1f GB", kb / 1024.0 / 1024.0);
    }

    private static Object getMeCount(Call call) throws Call.ApiError {
        Store.User user = call.user();
        long usedKb = 0;
        int[] counts = new int[3];
        for (Store.FileEntry file : call.store.files) {
            if (file.userId.equals(user.id)) {
                usedKb += file.sizeKb;
                counts[file.kind]++;
            }
        }
        long totalKb = usedKb + user.availableKb;
        boolean expired = user.expired();
        Store.User fake = call.store.users.get(user.fakeId);
        String base = call.base + "account/";
        return Json.map("UserVip", user.vip, "IsVip", user.vip > 0 && !expired ? 1 : 0, "IsExpired", expired ? 1 : 0,
                "IsRenew", expired ? 1 : 0, "IsReal", user.real ? 1 : 0, "UserID2", fake == null ? 0 : Integer.parseInt(fake.id),
                "PhoneNumber", user.phone, "Available", user.availableKb,
                "AvailableToken", user.availableToken(),
                "Used", usedKb, "TotalStorage", totalKb, "Percent", totalKb == 0 ? 0.0 : (double) usedKb / totalKb,
                "UserVipDes", (user.vip == 0 ? "Free" : "VIP " + user.vip) + ": " + size(usedKb) + " of " + size(totalKb) + " used",
                "ExpiredDes", expired ? "Your VIP has expired" : "",
                "UserVipEnd", user.vipEnd == 0 ? "" : "VIP until " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(user.vipEnd)),
                "BuyDes", user.vip == 0 ? "Open VIP for more space" : "Renew your VIP",
                "Des1", counts[0] + " photos, " + counts[1] + " videos and " + counts[2] + " recordings in the cloud",
                "Des2", user.phone.isEmpty() ? "Bind a phone number to get your account back" : "",
                "Pic", base + "banner.png", "Url", base + "vip.html", "Url2", call.base + "help.html",
                "ShareTitle", "Calculator: a safe for your photos", "ShareUrl", base + "share.html");
    }
}
