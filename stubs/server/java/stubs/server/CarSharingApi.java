package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.StandInServer.Raw;
import stubs.server.StandInServer.Req;
import stubs.server.Store.Car;
import stubs.server.Store.Card;
import stubs.server.Store.Company;
import stubs.server.Store.Rent;
import stubs.server.Store.User;

import static stubs.server.StandInServer.VOID;
import static stubs.server.StandInServer.err;
import static stubs.server.Store.MINUTE;

/** Login, account, payment and rent/reservation calls (AltTaxiApi, LoginActivity, DataEngine.login). Errors are negative-number bodies. */
final class CarSharingApi {
    private final StandInServer s;
    private final Store st;

    CarSharingApi(StandInServer s, Store st) { this.s = s; this.st = st; }

    void register() {
        s.alt("/client/getConfigData", false, this::configData);
        s.alt("/client/loginExtended", false, this::loginExtended);
        s.alt("/user/getTermsOfUse/", false, r -> terms(st.company(r.arg(0)), userByEmail(r), r.base, r.arg(1)));
        s.alt("/user/getAgreementsData/", false, r -> agreements(company(r.arg(0)), userByEmail(r)));
        s.alt("/user/register", false, this::registerUser);
        s.alt("/user/resetPassword", false, this::resetPassword);
        s.alt("/user/verifyEmail", false, this::verifyEmail);
        s.alt("/gov/findByNip/", false, this::findByNip);
        s.alt("/terms/", false, r -> new Raw(200, "application/pdf", pdf("Terms of use " + String.join(" ", r.args)), null));
        s.alt("/billing/cardForm", false, this::cardForm);
        s.alt("/billing/addCard", false, this::addCard);
        s.alt("/billing/cardAdded", false, r -> Raw.html("<html><body><h3>Card added</h3><p>Payment id " + r.qi("paymentId", 0) + "</p></body></html>"));

        s.alt("/user/getMyUser", true, r -> userData(r.user, r.base));
        s.alt("/user/update/", true, this::updateUser);
        s.alt("/user/acceptTermsOfUse/", true, this::acceptTerms);
        s.alt("/user/acceptAgreements/", true, this::acceptAgreements);
        s.alt("/user/logout", true, r -> VOID);
        s.alt("/payment/getPaymentData", true, r -> r.user.Cards);
        s.alt("/payment/getMoneyBox", true, this::moneyBox);
        s.alt("/payment/deleteCreditCard/", true, this::deleteCard);
        s.alt("/payment/getRegisterCreditCardFormUrl/", true, this::cardFormUrl);

        s.alt("/rent/getCurrentRent", true, r -> view(current(r.user)));
        s.alt("/rent/startReservation", true, this::startReservation);
        s.alt("/rent/startUsage", true, this::startUsage);
        s.alt("/rent/stopUsage", true, this::stopUsage);
        s.alt("/rent/cancelReservation", true, this::cancelReservation);
        s.alt("/rent/getCostOfCancelingReservation", true, r -> Json.o("Cost", cancelCost(rentById(r, true))));
        s.alt("/rent/addReservation", true, this::addReservation);
        s.alt("/rent/getReservations", true, this::reservations);
        s.alt("/rent/getNextReservation", true, this::nextReservation);
        s.alt("/rent/removeReservation", true, this::removeReservation);
        s.alt("/rent/getCostOfRemovingReservation", true, r -> Json.o("Cost", removeCost(rentById(r, false))));
        s.alt("/rent/consumeReservation", true, this::consumeReservation);
        s.alt("/rent/checkObjsReservability", true, this::reservability);
        s.alt("/rent/getReservableObjs", true, r -> { List<JsonObject> l = new ArrayList<>(); for (Car c : reservable(r)) l.add(st.objData(c)); return l; });
        s.alt("/rent/getObjAvailability", true, this::objAvailability);
        s.alt("/rent/getAvailability", true, this::availability);
        s.alt("/rent/getAreaData", true, r -> st.bases);
        s.alt("/rent/getCurrentAreas", true, r -> Json.GSON.toJson(st.bases));
        s.alt("/rent/getArea", true, r -> { JsonObject b = base(r.qi("pointId", 0)); return b == null ? null : b.get("Name").getAsString() + ", " + b.get("Address").getAsString(); });
        s.alt("/rent/getCurrentParking", true, r -> parkingAt(rentCar(r.user, true)));
        s.alt("/client/getParkingData", true, r -> st.parkings);
        s.alt("/history/getRentHistory", true, this::rentHistory);
        s.alt("/report/addUsageData", true, r -> { JsonElement e = r.json(); if (e != null && e.isJsonObject()) r.user.usageData.add(e.getAsJsonObject()); return VOID; });
        s.alt("/client/getMyObjInputState", true, r -> st.inputState(rentCar(r.user, false)));
    }

    // ---- login ----

    private Company company(String name) { Company c = st.company(name); return c != null ? c : st.companies.get(0); }

    /** ConfigData: the company named in the body, else the company of the user named, else the first one; every address is the one this server was reached on. */
    private Object configData(Req r) {
        JsonObject m = r.obj();
        String company = str(m, "CompanyString"), user = str(m, "UserString");
        Company c = st.company(company);
        User u = c == null ? st.findUser(null, user) : null;
        String name = c != null ? c.Name : u != null ? u.Company : st.companies.get(0).Name;
        return Json.o("CompanyName", name, "Addresses", Json.o("ClientWebApiAddress", r.base, "ShipmentsWebApiAddress", r.base, "RulesWebApiAddress", r.base));
    }

    /** ClientStartupData; on bad credentials UserData is null and AdditionalData holds the error number (-20, -21, -18). */
    private Object loginExtended(Req r) {
        JsonObject m = r.obj();
        User u;
        try { u = st.login(str(m, "CompanyString"), str(m, "UserString"), str(m, "Password")); }
        catch (StandInServer.ApiError e) { return Json.o("AdditionalData", String.valueOf(e.code)); }
        List<JsonObject> objs = new ArrayList<>();
        for (Car c : st.carsOf(u)) objs.add(st.objData(c));
        int prv = u.Fleet ? Store.PRV_FLEET : Store.PRV_ALTTAXI_USER;
        JsonObject ud = Json.o("UserId", u.UserId, "CompanyId", st.company(u).Id, "UserName", u.UserName, "UserEmail", u.email(),
                "Privilege", prv, "AccountActive", !u.Inactive, "MyObjId", 0, "HasRightsToViewHistory", u.Fleet, "HasRightToSendPossitionCommand", u.Fleet,
                "HasRightsToComboClientMobileLogin", true, "HasRightsToReports", u.Fleet, "MapServerType", st.company(u).MapServerType);
        JsonObject ext = new JsonObject();
        ext.add("CurrentRent", Json.GSON.toJsonTree(view(current(u))));
        return Json.o("MinAllowedVersion", u.MinAllowedVersion, "MaxWarningVersion", u.MaxWarningVersion, "UserData", ud, "ObjDataList", objs,
                "AdditionalData", Json.GSON.toJson(userData(u, r.base)), "ExtendedData", ext.toString());
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

    // ---- account ----

    private User userByEmail(Req r) { Company c = st.company(r.arg(0)); return r.arg(1) == null ? null : st.findUser(c == null ? null : c.Name, r.arg(1)); }

    /** TermsOfUseData; the second path part is the user's e-mail (or a language code, as RegistrationTermsOfUseView sends). */
    private JsonObject terms(Company c, User u, String base, String second) {
        if (c == null) c = st.companies.get(0);
        String culture = second != null && !second.contains("@") ? second : u != null && u.Profile.has("Culture") ? u.Profile.get("Culture").getAsString() : "pl";
        List<String> paths = new ArrayList<>();
        paths.add("terms/" + c.Name + "/terms_v" + c.TermsVersion + "_" + culture + ".pdf");
        return Json.o("Culture", culture, "Version", c.TermsVersion, "IsAccepted", u != null && u.AcceptedTermsOfUseVersion >= c.TermsVersion, "PdfPaths", paths);
    }

    private JsonObject agreements(Company c, User u) {
        JsonArray list = new JsonArray();
        for (JsonObject a : c.Agreements) {
            JsonObject o = a.deepCopy();
            boolean agreed = false;
            if (u != null) for (int id : u.AcceptedAgreements) agreed |= id == a.get("Id").getAsInt();
            o.addProperty("AgreedTo", agreed);
            o.addProperty("Changed", u == null || a.get("Version").getAsInt() > u.AcceptedAgreementsVersion);
            list.add(o);
        }
        return Json.o("Culture", "pl", "Agreements", list, "TimeStamp", st.started, "Version", c.AgreementsVersion);
    }

    /** AltTaxiUserData: the stored profile plus what the server decides (ids, flags, limits, terms); never the password. */
    JsonObject userData(User u, String base) {
        Company c = st.company(u);
        JsonObject o = u.Profile.deepCopy();
        o.remove("Password");
        JsonObject more = Json.o("UserId", u.UserId, "CompanyName", u.Company, "Email", u.email(), "UserEmailVerified", u.EmailVerified, "IsInactive", u.Inactive,
                "Discount", u.Discount, "AccountAccepted", 1, "ReservationType", 1, "AcceptedTermsOfUseVersion", u.AcceptedTermsOfUseVersion,
                "TermsOfUseData", terms(c, u, base, null), "AgreementsData", agreements(c, u), "AcceptedAgreementsVersion", u.AcceptedAgreementsVersion,
                "AcceptedAgreements", u.AcceptedAgreements, "MaxCarSharingReservationDuration", c.MaxCarSharingReservationDuration,
                "MaxReservationCount", c.MaxReservationCount, "MaxReservationDuration", c.MaxReservationDuration);
        for (Map.Entry<String, JsonElement> e : more.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    private static final String[][] GROUPS = {
            {"1", "Name", "Surname", "Phone", "Culture"}, {"2", "DrivingLicenseNumber", "DrivingLicenseIssueDate", "DrivingLicenseExpirationDate"},
            {"4", "InvoiceRequired", "InvoiceStreet", "InvoiceBuildingNumber", "InvoiceFlatNumber", "InvoiceCity", "InvoiceCountry", "InvoiceZipcode", "InvoiceNip", "InvoiceName"},
            {"64", "DrivingLicensePhoto", "DrivingLicensePhoto2"}, {"128", "UserGroupId"},
            {"512", "Street", "BuildingNumber", "FlatNumber", "City", "Country", "Zipcode"}, {"1024", "PESEL"}};

    /** /user/update/{mask}: copies the field groups named by the AltTaxiUserData.DataType mask; Password (8) changes the password. */
    private Object updateUser(Req r) {
        long mask = Long.parseLong(r.arg(0));
        JsonObject b = r.obj();
        if (b.has("UserId") && b.get("UserId").getAsInt() != 0 && b.get("UserId").getAsInt() != r.user.UserId) throw err(-23);
        if ((mask & 8) != 0) {
            String p = str(b, "Password");
            if (p == null || p.length() < 6) throw err(-1);
            r.user.Password = p;
        }
        for (String[] g : GROUPS)
            if ((mask & Long.parseLong(g[0])) != 0)
                for (int i = 1; i < g.length; i++) if (b.has(g[i])) r.user.Profile.add(g[i], b.get(g[i])); else r.user.Profile.remove(g[i]);
        if ((mask & 1) != 0 && str(b, "Email") != null && !str(b, "Email").equalsIgnoreCase(r.user.email())) {
            if (st.findUser(r.user.Company, str(b, "Email")) != null) throw err(-22);
            r.user.Profile.addProperty("Email", str(b, "Email"));
        }
        return userData(r.user, r.base);
    }

    private Object registerUser(Req r) {
        JsonObject b = r.json() != null && r.json().isJsonObject() ? r.json().getAsJsonObject() : null;
        if (b == null || str(b, "Email") == null || str(b, "Password") == null) throw err(-1);
        Company c = company(str(b, "CompanyName"));
        if (st.findUser(c.Name, str(b, "Email")) != null) throw err(-22);
        User u = new User();
        u.UserId = st.nextUserId++; u.Company = c.Name; u.UserName = str(b, "Email"); u.Password = str(b, "Password");
        u.EmailVerified = !c.RequireEmailVerification;
        for (String k : new String[]{"UserId", "Password", "CompanyName", "UserEmailVerified", "IsInactive", "AccountAccepted", "TermsOfUseData", "AgreementsData"}) b.remove(k);
        u.Profile = b;
        if (b.has("AcceptedTermsOfUseVersion")) u.AcceptedTermsOfUseVersion = b.get("AcceptedTermsOfUseVersion").getAsInt();
        if (b.has("AcceptedAgreementsVersion")) u.AcceptedAgreementsVersion = b.get("AcceptedAgreementsVersion").getAsInt();
        if (b.has("AcceptedAgreements") && b.get("AcceptedAgreements").isJsonArray()) u.AcceptedAgreements = Json.GSON.fromJson(b.get("AcceptedAgreements"), int[].class);
        st.users.add(u);
        return userData(u, r.base);
    }

    private Object resetPassword(Req r) {
        JsonObject b = r.obj();
        Company c = st.company(str(b, "CompanyName"));
        User u = st.findUser(c == null ? null : c.Name, str(b, "UserName"));
        if (u == null) throw err(-20);
        u.resetRequests++;
        return true;
    }

    /** The link a verification e-mail would carry: /user/verifyEmail?company=..&email=.. */
    private Object verifyEmail(Req r) {
        User u = st.findUser(r.q("company"), r.q("email"));
        if (u == null) return new Raw(404, "text/plain", "unknown user".getBytes(StandardCharsets.UTF_8), null);
        u.EmailVerified = true;
        return Raw.html("<html><body>E-mail " + u.email() + " verified.</body></html>");
    }

    private Object acceptTerms(Req r) {
        int v = Integer.parseInt(r.arg(0));
        if (v < 1 || v > st.company(r.user).TermsVersion) throw err(-1);
        r.user.AcceptedTermsOfUseVersion = v;
        return VOID;
    }

    private Object acceptAgreements(Req r) {
        int v = Integer.parseInt(r.arg(0));
        if (v < 1 || v > st.company(r.user).AgreementsVersion) throw err(-1);
        int[] ids = r.as(int[].class);
        r.user.AcceptedAgreements = ids != null ? ids : new int[0];
        r.user.AcceptedAgreementsVersion = v;
        return VOID;
    }

    /** /gov/findByNip/{nip}: companies from the seed table; an invalid NIP (checksum) gives -1. */
    private Object findByNip(Req r) {
        String nip = r.arg(0) == null ? "" : r.arg(0).replaceAll("[^0-9]", "");
        int[] w = {6, 5, 7, 2, 3, 4, 5, 6, 7};
        int sum = 0;
        for (int i = 0; i < 9 && nip.length() == 10; i++) sum += w[i] * (nip.charAt(i) - '0');
        if (nip.length() != 10 || sum % 11 != nip.charAt(9) - '0') throw err(-1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : st.gov) if (g.get("NIP").getAsString().replaceAll("[^0-9]", "").equals(nip)) found.add(g);
        if ("true".equalsIgnoreCase(r.q("supportsMultiResult"))) return found;
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- payment ----

    private Object moneyBox(Req r) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
        return Json.o("UserId", r.user.UserId, "MoneyBoxId", r.user.UserId, "Balance", r.user.MoneyBox, "ValidityTimestamp", c.getTime(),
                "LastTransactionId", (long) r.user.usageData.size());
    }

    private Object deleteCard(Req r) {
        int id = Integer.parseInt(r.arg(0));
        for (Rent x : st.rents) if (x.userId == r.user.UserId && x.open() && x.paymentId == id) throw err(-31);
        return r.user.Cards.removeIf(c -> c.PaymentId == id);
    }

    /** The billing service's card form: a one-use token ties the page to the user. */
    private Object cardFormUrl(Req r) {
        String token = UUID.randomUUID().toString();
        st.cardTokens.put(token, r.user.UserId * 100 + Integer.parseInt(r.arg(0)));
        return r.base + "/billing/cardForm?token=" + token + "&lang=" + (r.arg(1) == null ? "pl" : r.arg(1));
    }

    private Object cardForm(Req r) {
        if (!st.cardTokens.containsKey(r.q("token") == null ? "" : r.q("token"))) return Raw.html("<html><body>Link expired</body></html>");
        return Raw.html("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'><title>Add card</title></head><body>"
                + "<h3>Add a payment card</h3><form id='f' method='post' action='/billing/addCard'>"
                + "<input type='hidden' name='token' value='" + r.q("token") + "'>"
                + "<p><input name='number' placeholder='Card number' inputmode='numeric'></p>"
                + "<p><input name='month' placeholder='MM' size='2'> / <input name='year' placeholder='YYYY' size='4'></p>"
                + "<p><button type='submit'>Add</button></p></form><script>"
                + "var A=window.AndroidCardInterface;document.getElementById('f').onsubmit=function(e){if(!A)return true;e.preventDefault();"
                + "A.onSpinnerShow();fetch('/billing/addCard',{method:'POST',body:new URLSearchParams(new FormData(this)),headers:{'Accept':'application/json'}})"
                + ".then(function(r){return r.json()}).then(function(j){A.onSpinnerHide();if(j.message)A.onError(JSON.stringify(j));"
                + "else A.onCardAdded(JSON.stringify({value:j.CardNumber}))});};</script></body></html>");
    }

    /** Takes the form (form-encoded or JSON); a valid card (Luhn, future expiry) is added to the user of the token. Answers JSON when the body is JSON or the request asks for it (accept field or Accept header), else a page or a redirect. */
    private Object addCard(Req r) {
        Map<String, String> f = new HashMap<>();
        JsonElement j = r.body.trim().startsWith("{") ? r.json() : null;
        if (j != null) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet()) f.put(e.getKey(), e.getValue().getAsString());
        else StandInServer.parseQuery(r.body.replace('+', ' '), f);
        f.putAll(r.q);
        Integer who = st.cardTokens.remove(f.getOrDefault("token", ""));
        String num = f.getOrDefault("number", "").replaceAll("[^0-9]", "");
        int month = parse(f.get("month")), year = parse(f.get("year"));
        Calendar now = Calendar.getInstance();
        boolean json = j != null || "application/json".equals(f.get("accept")) || r.accept != null && r.accept.contains("application/json");
        String msg = who == null ? "Link expired" : !luhn(num) ? "Invalid card number" : month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1 ? "Card expired" : null;
        if (msg != null) {
            if (who != null) st.cardTokens.put(f.get("token"), who);
            return json ? Json.o("message", msg) : Raw.html("<html><body>" + msg + "</body></html>");
        }
        Card c = new Card();
        c.PaymentId = st.nextPaymentId++; c.Type = who % 100; c.CardNumber = "**** **** **** " + num.substring(num.length() - 4);
        c.CardExpirationMonth = month; c.CardExpirationYear = year;
        for (User u : st.users) if (u.UserId == who / 100) u.Cards.add(c);
        return json ? c : Raw.redirect(r.base + "/billing/cardAdded?paymentId=" + c.PaymentId);
    }

    private static int parse(String s) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; } }

    private static boolean luhn(String n) {
        if (n.length() < 12 || n.length() > 19) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Checks the payment named in a reservation: an active card of the user or a money box with funds; -30 otherwise. */
    private void pay(User u, Rent x, JsonObject b) {
        int pid = b.has("PaymentId") ? b.get("PaymentId").getAsInt() : 0;
        long box = b.has("MoneyBoxId") ? b.get("MoneyBoxId").getAsLong() : 0;
        for (Card c : u.Cards) if (c.PaymentId == pid && c.CardStatus == 1) { x.paymentId = pid; x.PaymentType = c.Type; }
        if (box > 0 && u.MoneyBox > 0) x.moneyBoxId = box;
        if (x.paymentId == 0 && x.moneyBoxId == 0) throw err(-30);
    }

    // ---- rents ----

    /** The user's open rent (reservation or usage); an immediate reservation not started by its stop time expires. */
    Rent current(User u) {
        Date now = new Date();
        for (Rent x : st.rents)
            if (x.userId == u.UserId && x.open() && !x.future() && x.UsageStartDateTime == null && x.ReservationStopDateTime.before(now))
                x.ReservationCancelDateTime = x.ReservationStopDateTime;
        for (Rent x : st.rents) if (x.userId == u.UserId && x.open() && !x.future()) return x;
        return null;
    }

    /** The car of the user's rent; -103 without one (or, when usage is required, before usage starts). */
    Car rentCar(User u, boolean usage) {
        Rent x = current(u);
        if (x == null || usage && x.UsageStartDateTime == null) throw err(-103);
        return st.cars.get(x.ObjId);
    }

    /** RentData as sent: running time and cost filled in while the usage lasts. */
    private Rent view(Rent x) {
        if (x == null) return null;
        Car c = st.cars.get(x.ObjId);
        x.CurrentDateTime = new Date();
        x.EncryptionKey = Store.key(c);
        x.ObjInputMap = st.inputMap(c);
        if (x.UsageStartDateTime != null && x.UsageStopDateTime == null) price(x, c, x.CurrentDateTime);
        return x;
    }

    /** Time, distance (from the car's records) and cost of a usage up to 'end'; cost in grosze, per started minute plus per km, at least MinCost. */
    private void price(Rent x, Car c, Date end) {
        x.UsageTimeInSec = (end.getTime() - x.UsageStartDateTime.getTime()) / 1000;
        double km = 0;
        for (Store.Rec rec : st.recs(c, x.UsageStartDateTime, end)) if (rec.RecTime.after(x.UsageStartDateTime)) km += rec.CalcDist;
        x.UsageDistance = Math.round(km * 1000);
        long minutes = Math.max(1, (x.UsageTimeInSec + 59) / 60);
        long cost = Math.max(c.MinCost, minutes * c.PricePerMinute + Math.round(km * c.PricePerKm)) + x.cancelFee;
        x.UsageCostWithoutDiscount = cost;
        User u = user(x.userId);
        x.UsageCost = cost * (100 - (u == null ? 0 : u.Discount)) / 100;
    }

    private User user(int id) { for (User u : st.users) if (u.UserId == id) return u; return null; }

    private Rent newRent(User u, Car c, int type, Date from, Date to) {
        Rent x = new Rent();
        x.userId = u.UserId; x.CompanyId = st.company(u).Id; x.ObjId = c.ObjId; x.ObjName = c.ObjName; x.ShipmentId = st.nextShipmentId++;
        x.TypeMask = type; x.ReservationStartDateTime = from; x.ReservationStopDateTime = to;
        return x;
    }

    private Object startReservation(Req r) {
        JsonObject b = r.obj();
        if (current(r.user) != null) throw err(-101);
        Car c = carFor(r.user, b.has("ObjId") ? b.get("ObjId").getAsInt() : 0, -100);
        Date now = new Date(), to = new Date(now.getTime() + st.company(r.user).MaxCarSharingReservationDuration * MINUTE);
        if (!st.availableNow(c) || !st.busy(c.ObjId, now, to, null).isEmpty()) throw err(-100);
        Rent x = newRent(r.user, c, Store.TYPE_ALTFLEET, now, to);
        pay(r.user, x, b);
        st.rents.add(x);
        st.event(c, 0, "Reservation " + x.ShipmentId, st.stateRec(c));
        return view(x);
    }

    private Car carFor(User u, int objId, int error) {
        Car c = st.cars.get(objId);
        if (c == null || !c.Company.equalsIgnoreCase(u.Company) || !c.Active) throw err(error);
        return c;
    }

    private Object startUsage(Req r) {
        Rent x = current(r.user);
        if (x == null) throw err(-102);
        if (x.UsageStartDateTime != null) throw err(-107);
        JsonObject b = r.obj();
        Date now = new Date(), at = b.has("StartUsage") && !b.get("StartUsage").isJsonNull() ? Json.parseDate(b.get("StartUsage").getAsString(), null) : now;
        if (at.after(now)) at = now;
        if (at.before(x.ReservationStartDateTime)) at = x.ReservationStartDateTime;
        Car c = st.cars.get(x.ObjId);
        x.UsageStartDateTime = at; x.IsReservationConsumed = true; x.UsageStartLocation = st.place(c.Lat, c.Lon);
        x.notes = b.toString();
        st.event(c, 0, "Rent " + x.ShipmentId + " started", st.stateRec(c));
        return view(x);
    }

    /** Stops the usage: -103 without one, -105 when ValidateInputState is set and the car is not ready (ignition, doors, windows, lights, hood, gear P), -109 in a no-parking zone. */
    private Object stopUsage(Req r) {
        Rent x = current(r.user);
        if (x == null || x.UsageStartDateTime == null) throw err(-103);
        JsonObject b = r.obj();
        Car c = st.cars.get(x.ObjId);
        if (b.has("ValidateInputState") && b.get("ValidateInputState").getAsBoolean() && !Store.finishReady(c)) throw err(-105);
        JsonObject zone = parkingAt(c);
        if (!zone.get("IsParkingAllowed").getAsBoolean()) throw err(-109);
        x.cancelFee = zone.get("Cost").getAsLong();
        Date now = new Date();
        price(x, c, now);
        x.UsageStopDateTime = now; x.UsageStopLocation = st.place(c.Lat, c.Lon);
        User u = r.user;
        if (x.moneyBoxId > 0) {
            x.MoneyBoxPayment = Math.min(x.UsageCost, Math.round(u.MoneyBox * 100));
            u.MoneyBox = (Math.round(u.MoneyBox * 100) - x.MoneyBoxPayment) / 100.0;
        }
        x.PaymentStatus = 2;
        c.StarterLocked = true;
        st.event(c, 0, "Rent " + x.ShipmentId + " finished", st.stateRec(c));
        return view(x);
    }

    private Object cancelReservation(Req r) {
        Rent x = current(r.user);
        if (x == null) throw err(-102);
        if (x.UsageStartDateTime != null) throw err(-107);
        x.cancelFee = cancelCost(x);
        x.ReservationCancelDateTime = new Date();
        x.UsageCost = x.UsageCostWithoutDiscount = x.cancelFee;
        x.PaymentStatus = x.cancelFee > 0 ? 2 : 0;
        Car c = st.cars.get(x.ObjId);
        st.event(c, 0, "Reservation " + x.ShipmentId + " cancelled", st.stateRec(c));
        return view(x);
    }

    /** Keeping a car reserved is free for the company's FreeReservationMinutes, then costs the per-minute price. */
    private long cancelCost(Rent x) {
        if (x == null) throw err(-102);
        long minutes = (System.currentTimeMillis() - x.ReservationStartDateTime.getTime()) / MINUTE - st.company(user(x.userId)).FreeReservationMinutes;
        return Math.max(0, minutes) * st.cars.get(x.ObjId).PricePerMinute;
    }

    /** Removing a future reservation is free until an hour before its start, then costs up to 30 minutes of the price. */
    private long removeCost(Rent x) {
        if (x == null) throw err(-102);
        long minutes = (x.ReservationStopDateTime.getTime() - x.ReservationStartDateTime.getTime()) / MINUTE;
        return x.ReservationStartDateTime.getTime() - System.currentTimeMillis() > 60 * MINUTE ? 0 : Math.min(30, minutes) * st.cars.get(x.ObjId).PricePerMinute;
    }

    private Rent rentById(Req r, boolean orCurrent) {
        int id = r.qi("shipmentId", 0);
        for (Rent x : st.rents) if (x.userId == r.user.UserId && x.ShipmentId == id) return x;
        return orCurrent ? current(r.user) : null;
    }

    /** A future reservation: -115 bad dates, -112 too long, -111 unknown car, -114 too many, -113 overlapping own one, -110 car taken, -30 no payment. */
    private Object addReservation(Req r) {
        JsonObject b = r.obj();
        Date from = b.has("StartTime") ? Json.parseDate(b.get("StartTime").getAsString(), null) : null;
        Date to = b.has("StopTime") ? Json.parseDate(b.get("StopTime").getAsString(), null) : null;
        if (from == null || to == null || !from.before(to) || from.getTime() < System.currentTimeMillis() - 5 * MINUTE) throw err(-115);
        Company co = st.company(r.user);
        if ((to.getTime() - from.getTime()) / MINUTE > co.MaxReservationDuration) throw err(-112);
        Car c = carFor(r.user, b.has("ObjId") ? b.get("ObjId").getAsInt() : 0, -111);
        int count = 0;
        for (Rent x : st.rents)
            if (x.userId == r.user.UserId && x.future() && x.open()) {
                count++;
                if (x.from().before(to) && x.to().after(from)) throw err(-113);
            }
        if (count >= co.MaxReservationCount) throw err(-114);
        if (!st.busy(c.ObjId, from, to, null).isEmpty()) throw err(-110);
        Rent x = newRent(r.user, c, Store.TYPE_ALTFLEET | Store.TYPE_RESERVATION, from, to);
        pay(r.user, x, b);
        x.baseId = b.has("BaseId") ? b.get("BaseId").getAsInt() : c.BaseId;
        x.notes = str(b, "Notes");
        st.rents.add(x);
        return true;
    }

    /** ReservationData for a future reservation. */
    private JsonObject reservation(Rent x) {
        Car c = st.cars.get(x.ObjId);
        JsonObject base = base(x.baseId);
        long minutes = (x.ReservationStopDateTime.getTime() - x.ReservationStartDateTime.getTime()) / MINUTE;
        return Json.o("ObjId", x.ObjId, "PaymentId", x.paymentId, "MoneyBoxId", x.moneyBoxId, "ShipmentId", x.ShipmentId,
                "StartLocation", base == null ? st.place(c.Lat, c.Lon) : base.get("Name").getAsString(), "StartTime", x.ReservationStartDateTime,
                "StopTime", x.ReservationStopDateTime, "BaseId", x.baseId, "ReservationTimeCost", minutes * c.PricePerMinute,
                "CostPerDrivingMinute", c.PricePerMinute / 100.0, "CostPerStopMinute", c.PricePerMinute / 100.0, "CostPerKm", c.PricePerKm / 100.0,
                "StartLatitude", base == null ? c.Lat : base.get("Lat").getAsInt(), "StartLongitude", base == null ? c.Lon : base.get("Lon").getAsInt(),
                "TypeMask", x.TypeMask, "Notes", x.notes, "ObjType", c.VehicleClass);
    }

    private Object reservations(Req r) {
        Date[] d = range(r);
        List<JsonObject> l = new ArrayList<>();
        for (Rent x : st.rents) if (x.userId == r.user.UserId && x.future() && x.open() && x.from().before(d[1]) && x.to().after(d[0])) l.add(reservation(x));
        return l;
    }

    private Object nextReservation(Req r) {
        Rent best = null;
        for (Rent x : st.rents)
            if (x.userId == r.user.UserId && x.future() && x.open() && x.to().after(new Date()) && (best == null || x.from().before(best.from()))) best = x;
        return best == null ? null : reservation(best);
    }

    private Object removeReservation(Req r) {
        Rent x = rentById(r, false);
        if (x == null || (x.TypeMask & Store.TYPE_RESERVATION) == 0) throw err(-102);
        if (x.ReservationCancelDateTime != null) throw err(-117);
        if (x.IsReservationConsumed) throw err(-116);
        x.cancelFee = removeCost(x);
        x.ReservationCancelDateTime = new Date();
        return true;
    }

    /** Turns the user's due future reservation (starting within 15 minutes) into the current rent. */
    private Object consumeReservation(Req r) {
        long now = System.currentTimeMillis();
        for (Rent x : st.rents)
            if (x.userId == r.user.UserId && x.future() && x.open() && x.from().getTime() <= now + 15 * MINUTE && x.to().getTime() > now) {
                if (current(r.user) != null) throw err(-101);
                if (!st.availableNow(st.cars.get(x.ObjId))) throw err(-100);
                x.IsReservationConsumed = true;
                x.ReservationStartDateTime = new Date(now);
                x.ReservationStopDateTime = new Date(now + st.company(r.user).MaxCarSharingReservationDuration * MINUTE);
                return VOID;
            }
        throw err(-102);
    }

    // ---- availability ----

    private Date[] range(Req r) {
        Date from = Json.parseDate(r.q("startDate"), Json.zone(r.q("timeZoneId")));
        Date to = Json.parseDate(r.q("stopDate"), Json.zone(r.q("timeZoneId")));
        if (from == null) from = new Date();
        if (to == null || !to.after(from)) to = new Date(from.getTime() + 24 * 60 * MINUTE);
        return new Date[]{from, to};
    }

    /** Cars of the user's company considered by a query: one car (objId) or those of a base (baseId) or all. */
    private List<Car> considered(Req r) {
        List<Car> l = new ArrayList<>();
        for (Car c : st.carsOf(r.user))
            if (c.Active && (r.qi("objId", 0) == 0 || c.ObjId == r.qi("objId", 0)) && (r.qi("baseId", 0) == 0 || c.BaseId == r.qi("baseId", 0))) l.add(c);
        return l;
    }

    private List<Car> reservable(Req r) {
        Date[] d = range(r);
        List<Car> l = new ArrayList<>();
        for (Car c : considered(r)) if (st.busy(c.ObjId, d[0], d[1], null).isEmpty()) l.add(c);
        return l;
    }

    /** ObjsReservabilityData; when no car is free, up to three windows of the same length (in 30-minute steps over a week) where one is. */
    private Object reservability(Req r) {
        Date[] d = range(r);
        boolean any = !reservable(r).isEmpty();
        List<JsonObject> slots = new ArrayList<>();
        long len = d[1].getTime() - d[0].getTime();
        for (int k = 1; !any && k <= 7 * 48 && slots.size() < 3; k++) {
            Date f = new Date(d[0].getTime() + k * 30 * MINUTE), t = new Date(f.getTime() + len);
            for (Car c : considered(r))
                if (st.busy(c.ObjId, f, t, null).isEmpty()) { slots.add(Json.o("StartTime", f, "StopTime", t)); k += (int) (len / (30 * MINUTE)); break; }
        }
        return Json.o("AreReservableObjs", any, "SuggestedReservationSlots", slots);
    }

    /** Free intervals of a car within [from, to), none before now; each busy interval is extended by 'after' minutes. */
    private List<Date[]> free(Car c, Date from, Date to, int after) {
        List<Rent> busy = st.busy(c.ObjId, from, new Date(to.getTime() + 1), null);
        busy.sort((a, b) -> a.from().compareTo(b.from()));
        List<Date[]> l = new ArrayList<>();
        long cur = Math.max(from.getTime(), System.currentTimeMillis());
        for (Rent x : busy) {
            if (x.from().getTime() > cur) l.add(new Date[]{new Date(cur), x.from()});
            cur = Math.max(cur, Math.min(x.to().getTime() + after * MINUTE, Long.MAX_VALUE / 2));
        }
        if (cur < to.getTime()) l.add(new Date[]{new Date(cur), to});
        return l;
    }

    private Object objAvailability(Req r) {
        Date[] d = range(r);
        List<JsonObject> l = new ArrayList<>();
        for (Car c : considered(r)) for (Date[] f : free(c, d[0], d[1], 0)) l.add(Json.o("ObjId", c.ObjId, "StartTime", f[0], "StopTime", f[1]));
        return l;
    }

    /** DateRanges when at least one considered car is free, with forMinutes kept free after each reservation. */
    private Object availability(Req r) {
        Date[] d = range(r);
        List<Date[]> all = new ArrayList<>();
        for (Car c : considered(r)) all.addAll(free(c, d[0], d[1], r.qi("forMinutes", 0)));
        all.sort((a, b) -> a[0].compareTo(b[0]));
        List<JsonObject> l = new ArrayList<>();
        Date[] cur = null;
        for (Date[] f : all) {
            if (cur != null && !f[0].after(cur[1])) { if (f[1].after(cur[1])) cur[1] = f[1]; continue; }
            if (cur != null) l.add(Json.o("StartTime", cur[0], "StopTime", cur[1]));
            cur = new Date[]{f[0], f[1]};
        }
        if (cur != null) l.add(Json.o("StartTime", cur[0], "StopTime", cur[1]));
        return l;
    }

    // ---- areas, parking, history ----

    private JsonObject base(int id) { for (JsonObject b : st.bases) if (b.get("Id").getAsInt() == id) return b; return null; }

    /** RentParkingData for where a car stands: the smallest seed zone containing it, else parking not allowed. */
    private JsonObject parkingAt(Car c) {
        JsonObject best = null;
        for (JsonObject p : st.parkings)
            if (Store.meters(c.Lat, c.Lon, p.get("Lat").getAsInt(), p.get("Lon").getAsInt()) <= p.get("Radius").getAsDouble()
                    && (best == null || p.get("Radius").getAsDouble() < best.get("Radius").getAsDouble())) best = p;
        return best == null ? Json.o("AreaName", st.place(c.Lat, c.Lon), "IsParkingAllowed", false, "Cost", 0)
                : Json.o("AreaName", best.get("Name").getAsString(), "IsParkingAllowed", best.get("Allowed").getAsBoolean(), "Cost", best.get("Cost").getAsLong());
    }

    private Object rentHistory(Req r) {
        Date[] d = range(r);
        current(r.user);
        List<Rent> l = new ArrayList<>();
        for (Rent x : st.rents) if (x.userId == r.user.UserId && !x.future() && !x.open() && x.from().before(d[1]) && x.to().after(d[0])) l.add(x);
        l.sort((a, b) -> b.from().compareTo(a.from()));
        return l;
    }

    /** A one-page PDF showing the given text. */
    static byte[] pdf(String text) {
        String t = text.replaceAll("[()\\\\]", " ");
        String stream = "BT /F1 14 Tf 50 780 Td (" + t + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) { offsets.add(sb.length()); sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
