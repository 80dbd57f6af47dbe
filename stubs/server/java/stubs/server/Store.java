package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StandInServer.ApiError;
import static stubs.server.StandInServer.err;

/** In-memory state of the stand-in back end: companies, users, cars with their records and events, rents, command guids. */
public final class Store {
    /** A car-sharing user; with send-commands (0x0010), as the rented car is opened and closed through the command popup. */
    static final int PRV_ALTTAXI_USER = 0x20000000 | 0x0010;
    static final int PRV_FLEET = 0x0001 | 0x0004 | 0x0010 | 0x0020 | 0x0040 | 0x04000000;
    static final int TYPE_ALTFLEET = 256, TYPE_RESERVATION = 1024;
    static final long MINUTE = 60_000L;

    static final class Company {
        int Id; String Name;
        boolean RequireEmailVerification;
        int MaxCarSharingReservationDuration = 30, MaxReservationCount = 3, MaxReservationDuration = 1440;
        int FreeReservationMinutes = 15, TermsVersion = 1, AgreementsVersion = 1, MapServerType = 9;
        List<JsonObject> Agreements = new ArrayList<>();
    }

    static final class Card { int PaymentId, Type = 1, CardStatus = 1, CardExpirationMonth, CardExpirationYear; String CardNumber; }

    static final class User {
        int UserId; String Company, UserName, Password, MinAllowedVersion, MaxWarningVersion;
        boolean Fleet, EmailVerified = true, Inactive;
        int Discount, AcceptedTermsOfUseVersion, AcceptedAgreementsVersion;
        int[] AcceptedAgreements = new int[0];
        double MoneyBox;
        List<Integer> Cars;
        JsonObject Profile = new JsonObject();
        List<Card> Cards = new ArrayList<>();
        transient int failedLogins, resetRequests;
        transient List<JsonObject> usageData = new ArrayList<>();
        String email() { return Profile.has("Email") ? Profile.get("Email").getAsString() : UserName; }
    }

    static final class Trip { int DaysAgo, Minutes; String At; List<int[]> Via; }

    static final class Car {
        int ObjId, BaseId, Lat, Lon, PricePerMinute = 89, PricePerKm, MinCost, ObjType = 1;
        String Company, ObjName, RegNo, Beacon, VehicleClass = "B", GroupName = "Car sharing", City = "Warszawa", Key, InactivityNote;
        boolean Active = true, Locked = true, StarterLocked = true, DoorsClosed = true, WindowsClosed = true, IgnitionOff = true, EngineOff = true,
                HazardLights, DippedBeam, EngineHoodOpen, GearP = true, ServiceMode, Battery;
        double FuelTank = 45, FuelLevel = 0.7, FuelUse = 6.5, Odometer = 12000;
        List<Trip> Trips = new ArrayList<>();
        transient List<Rec> recs = new ArrayList<>();
        transient List<Ev> events = new ArrayList<>();
    }

    /** A position record, named as ClientRecData. */
    static final class Rec {
        long RecId, ChangeId; int ObjId, Lat, Lon, Speed, MaxSpeed, Dir, GpsStatus = 1, GpsSatNum = 9, GpsAccuracy = 5;
        Date RecTime, LastValidGpsTime; boolean IsEngine, Armed, Open, IsAvailable = true; String City, Street, Location, BatteryLevel;
        double CalcDist, CalcOdometer, SensorFuel;
    }

    /** An event, named as ClientSimpleEventData. */
    static final class Ev {
        long NewEventRecId, NewEventRecChangeId, StartRecId, StopRecId; int ObjId, Lat, Lon, RuleId, EventSpeed, Owner = 7;
        String EventName, EventExternalName, DisplayedEventName, ObjName; Date StartTime, StopTime, LastChange; boolean IsArchived;
    }

    /** A rent or reservation, named as RentData; transient fields are the server's own. */
    static final class Rent {
        int CompanyId, ObjId, ShipmentId, TypeMask, PaymentType, PaymentStatus = 1;
        String ObjName, EncryptionKey, UsageStartLocation, UsageStopLocation;
        long UsageCost, UsageCostWithoutDiscount, MoneyBoxPayment, UsageTimeInSec, UsageDistance;
        Date ReservationStartDateTime, ReservationStopDateTime, UsageStartDateTime, UsageStopDateTime, ReservationCancelDateTime, CurrentDateTime;
        boolean IsReservationConsumed;
        JsonObject ObjInputMap;
        transient int userId, paymentId, baseId; transient long moneyBoxId; transient String notes; transient long cancelFee;
        boolean future() { return (TypeMask & TYPE_RESERVATION) != 0 && !IsReservationConsumed; }
        boolean open() { return ReservationCancelDateTime == null && UsageStopDateTime == null; }
        Date from() { return UsageStartDateTime != null ? UsageStartDateTime : ReservationStartDateTime; }
        Date to() {
            if (UsageStopDateTime != null) return UsageStopDateTime;
            if (ReservationCancelDateTime != null) return ReservationCancelDateTime;
            return UsageStartDateTime != null ? new Date(Long.MAX_VALUE / 2) : ReservationStopDateTime;
        }
    }

    static final class Cmd { final int objId; final String cmd; final Date time; Cmd(int o, String c) { objId = o; cmd = c; time = new Date(); } }

    private static final class Seed {
        List<Company> Companies; List<User> Users; List<Car> Cars;
        List<JsonObject> Bases, Parkings, Gov, Places, Rules;
    }

    final List<Company> companies;
    final List<User> users;
    final Map<Integer, Car> cars = new LinkedHashMap<>();
    final List<JsonObject> bases, parkings, gov, places, rules;
    final List<Rent> rents = new ArrayList<>();
    final Map<String, Cmd> cmds = new HashMap<>();
    final Map<String, Integer> cardTokens = new HashMap<>();
    final Date started = new Date();
    private long nextRecId = 1000, nextEventId = 1;
    int nextShipmentId = 5000, nextPaymentId = 100, nextUserId = 1000;

    private Store(Seed s) {
        companies = s.Companies; users = s.Users;
        bases = nn(s.Bases); parkings = nn(s.Parkings); gov = nn(s.Gov); places = nn(s.Places); rules = nn(s.Rules);
        for (Car c : s.Cars) { cars.put(c.ObjId, c); buildHistory(c); }
    }

    private static <T> List<T> nn(List<T> l) { return l != null ? l : new ArrayList<>(); }

    /** Loads the seed from a file, or from the classpath resource /stubs/server/seed.json when path is null. */
    public static Store load(String path) {
        try (InputStream in = path != null ? Files.newInputStream(Paths.get(path)) : Store.class.getResourceAsStream("/stubs/server/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the classpath");
            return new Store(Json.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users and credentials ----

    Company company(String name) {
        for (Company c : companies) if (c.Name.equalsIgnoreCase(name == null ? "" : name.trim())) return c;
        return null;
    }

    Company company(User u) { return company(u.Company); }

    Company company(int id) {
        for (Company c : companies) if (c.Id == id) return c;
        return companies.get(0);
    }

    User findUser(String company, String name) {
        if (name == null) return null;
        for (User u : users)
            if ((company == null || u.Company.equalsIgnoreCase(company)) && (u.UserName.equalsIgnoreCase(name.trim()) || u.email().equalsIgnoreCase(name.trim()))) return u;
        return null;
    }

    /** Checks a login: returns the user or throws -20 (unknown user), -21 (wrong password) or -18 (locked after 5 failures). */
    User login(String company, String name, String password) {
        User u = findUser(company(company) != null ? company : null, name);
        if (u == null) throw err(-20);
        if (u.failedLogins >= 5) throw err(-18);
        if (!u.Password.equals(password)) { u.failedLogins++; throw err(-21); }
        u.failedLogins = 0;
        return u;
    }

    /** Reads Basic b64("[Company+]User:Password"); a bad or missing header gives -10 (HTTP 401 on fleet routes). */
    User authenticate(String header) {
        try {
            if (header == null || !header.startsWith("Basic ")) throw err(-10);
            String s = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            String who = s.substring(0, colon), company = null;
            int plus = who.indexOf('+');
            if (plus > 0 && company(who.substring(0, plus)) != null) { company = who.substring(0, plus); who = who.substring(plus + 1); }
            User u = login(company, who, s.substring(colon + 1));
            if (u.Inactive) throw err(-13);
            return u;
        } catch (ApiError e) {
            throw new ApiError(e.code == -13 ? -13 : -10, e.code == -13 ? 403 : 401, "not authenticated");
        } catch (RuntimeException e) {
            throw new ApiError(-10, 401, "not authenticated");
        }
    }

    // ---- cars ----

    /** Cars a user sees: fleet users their listed cars (all of the company when none listed), car-sharing users the company's cars. */
    List<Car> carsOf(User u) {
        List<Car> l = new ArrayList<>();
        for (Car c : cars.values())
            if (c.Company.equalsIgnoreCase(u.Company) && (!u.Fleet || u.Cars == null || u.Cars.contains(c.ObjId))) l.add(c);
        return l;
    }

    Car car(User u, int objId) {
        for (Car c : carsOf(u)) if (c.ObjId == objId) return c;
        throw new ApiError(-11, 403, "no such car for this user: " + objId);
    }

    static String key(Car c) {
        if (c.Key != null) return c.Key;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("stand-in key " + c.ObjId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02X", h[i]));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    Rec lastRec(Car c) { return c.recs.get(c.recs.size() - 1); }

    /** Whether a car is free now: active and not held by any open rent. */
    boolean availableNow(Car c) {
        if (!c.Active || c.ServiceMode) return false;
        Date now = new Date();
        for (Rent r : rents) if (r.ObjId == c.ObjId && r.open() && !r.future() && !r.from().after(now)) return false;
        return true;
    }

    /** Open rents and reservations of a car overlapping [from, to), other than 'except'. */
    List<Rent> busy(int objId, Date from, Date to, Rent except) {
        List<Rent> l = new ArrayList<>();
        for (Rent r : rents)
            if (r != except && r.ObjId == objId && r.open() && r.from().before(to) && r.to().after(from)) l.add(r);
        return l;
    }

    /** Changes one boolean state of a car by its field name (DoorsClosed, IgnitionOff, Locked, ...), as the device would report it. */
    public synchronized void setCarState(int objId, String field, boolean value) {
        try {
            Field f = Car.class.getDeclaredField(field);
            f.setBoolean(cars.get(objId), value);
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(field, e); }
    }

    /** Reads one boolean state of a car by its field name, as setCarState names it. */
    public synchronized boolean carState(int objId, String field) {
        try {
            return Car.class.getDeclaredField(field).getBoolean(cars.get(objId));
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(field, e); }
    }

    /** Changes one whole-number setting of a company by its field name (MaxCarSharingReservationDuration, ...), as the seed would give it. */
    public synchronized void setCompanySetting(String company, String field, int value) {
        try {
            Company.class.getDeclaredField(field).setInt(company(company), value);
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(field, e); }
    }

    /** How many password resets were asked for the user (name or e-mail); -1 when the server holds no such user. */
    public synchronized int resetRequests(String name) {
        User u = findUser(null, name);
        return u == null ? -1 : u.resetRequests;
    }

    /** A copy of the profile the server holds for the user (name or e-mail), or null when it holds no such user. */
    public synchronized JsonObject profile(String name) {
        User u = findUser(null, name);
        return u == null ? null : u.Profile.deepCopy();
    }

    /** Simulates a drive that ended now: records every minute on a straight line to (lat, lon) in micro-degrees. */
    public synchronized void drive(int objId, int lat, int lon, int minutes) {
        Car c = cars.get(objId);
        long end = System.currentTimeMillis(), start = Math.max(lastRec(c).RecTime.getTime() + 1, end - minutes * MINUTE);
        List<int[]> via = new ArrayList<>();
        via.add(new int[]{lat, lon});
        addTrip(c, start, end, Math.max(1, minutes), via);
    }

    // ---- history ----

    private void buildHistory(Car c) {
        Calendar cal = Calendar.getInstance();
        List<Object[]> trips = new ArrayList<>();
        for (Trip t : c.Trips) {
            cal.setTime(started);
            cal.add(Calendar.DAY_OF_MONTH, -t.DaysAgo);
            String[] hm = t.At.split(":");
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (cal.getTimeInMillis() + t.Minutes * MINUTE < started.getTime()) trips.add(new Object[]{cal.getTimeInMillis(), t});
        }
        trips.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        parked(c, trips.isEmpty() ? started.getTime() - 8 * 3600_000L : (Long) trips.get(0)[0] - 3600_000L);
        for (Object[] t : trips) { Trip trip = (Trip) t[1]; addTrip(c, (Long) t[0], (Long) t[0] + trip.Minutes * MINUTE, trip.Minutes, trip.Via); }
    }

    private Rec rec(Car c, long time, int lat, int lon, int speed, boolean engine) {
        Rec r = new Rec();
        r.RecId = r.ChangeId = ++nextRecId;
        r.ObjId = c.ObjId; r.RecTime = r.LastValidGpsTime = new Date(time);
        r.Lat = lat; r.Lon = lon; r.Speed = r.MaxSpeed = speed; r.IsEngine = engine;
        r.City = c.City; r.Location = place(lat, lon);
        r.Armed = c.Locked; r.Open = !c.Locked;
        if (!c.recs.isEmpty()) {
            Rec p = lastRec(c);
            r.CalcDist = meters(p.Lat, p.Lon, lat, lon) / 1000.0;
            r.Dir = (int) Math.round((Math.toDegrees(Math.atan2(lon - p.Lon, lat - p.Lat)) + 360) % 360);
        }
        c.Odometer += r.CalcDist;
        c.FuelLevel = Math.max(0.05, c.FuelLevel - r.CalcDist * c.FuelUse / 100.0 / c.FuelTank);
        r.CalcOdometer = c.Odometer;
        r.SensorFuel = Math.round(c.FuelLevel * c.FuelTank * 10) / 10.0;
        if (c.Battery) r.BatteryLevel = Math.round(c.FuelLevel * 100) + "%";
        c.recs.add(r);
        c.Lat = lat; c.Lon = lon;
        return r;
    }

    private void parked(Car c, long time) { rec(c, time, c.Lat, c.Lon, 0, false); }

    /** Adds records in 'steps' equal steps from the car's position through the points, and a speeding event where a rule's speed is exceeded. */
    void addTrip(Car c, long start, long end, int steps, List<int[]> via) {
        List<int[]> pts = new ArrayList<>();
        pts.add(new int[]{c.Lat, c.Lon});
        pts.addAll(via);
        double total = 0;
        for (int i = 1; i < pts.size(); i++) total += meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        int limit = 0; String ruleName = null; int ruleId = 0;
        for (JsonObject r : rules) if (r.has("EventSpeed")) { limit = r.get("EventSpeed").getAsInt(); ruleName = r.get("EventName").getAsString(); ruleId = r.get("EventId").getAsInt(); }
        rec(c, start, c.Lat, c.Lon, 0, true);
        Ev speeding = null;
        double step = (end - start) / (double) steps;
        for (int m = 1; m <= steps; m++) {
            int[] p = pointAlong(pts, total * m / steps);
            Rec prev = lastRec(c);
            int speed = (int) Math.round(meters(prev.Lat, prev.Lon, p[0], p[1]) / step * 3600);
            Rec r = rec(c, start + Math.round(m * step), p[0], p[1], m == steps ? 0 : speed, m != steps);
            if (limit > 0 && speed > limit && m != steps) {
                if (speeding == null) speeding = event(c, ruleId, ruleName, r);
                speeding.StopTime = r.RecTime; speeding.StopRecId = r.RecId; speeding.EventSpeed = Math.max(speeding.EventSpeed, speed);
            } else speeding = null;
        }
    }

    private static int[] pointAlong(List<int[]> pts, double along) {
        for (int i = 1; i < pts.size(); i++) {
            int[] a = pts.get(i - 1), b = pts.get(i);
            double d = meters(a[0], a[1], b[0], b[1]);
            if (along <= d || i == pts.size() - 1) {
                double f = d == 0 ? 1 : Math.min(1, along / d);
                return new int[]{(int) Math.round(a[0] + (b[0] - a[0]) * f), (int) Math.round(a[1] + (b[1] - a[1]) * f)};
            }
            along -= d;
        }
        return pts.get(pts.size() - 1);
    }

    /** Records an event for a car at a record (commands, rents, speeding). */
    Ev event(Car c, int ruleId, String name, Rec at) {
        Ev e = new Ev();
        e.NewEventRecId = e.NewEventRecChangeId = nextEventId++;
        e.ObjId = c.ObjId; e.ObjName = c.ObjName; e.RuleId = ruleId; e.EventName = e.EventExternalName = e.DisplayedEventName = name;
        e.StartTime = e.StopTime = at.RecTime; e.LastChange = new Date();
        e.StartRecId = e.StopRecId = at.RecId; e.Lat = at.Lat; e.Lon = at.Lon; e.EventSpeed = at.Speed;
        c.events.add(e);
        return e;
    }

    /** A record of the car standing where it is now, for state changes (commands, rent start/stop). */
    Rec stateRec(Car c) { return rec(c, Math.max(System.currentTimeMillis(), lastRec(c).RecTime.getTime() + 1), c.Lat, c.Lon, 0, !c.IgnitionOff); }

    List<Rec> recs(Car c, Date from, Date to) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : c.recs) if (!r.RecTime.before(from) && !r.RecTime.after(to)) l.add(r);
        return l;
    }

    String place(int lat, int lon) {
        String best = null; double bd = 2500;
        for (JsonObject p : places) {
            double d = meters(lat, lon, p.get("Lat").getAsInt(), p.get("Lon").getAsInt());
            if (d < bd) { bd = d; best = p.get("Name").getAsString(); }
        }
        return best != null ? best : String.format(java.util.Locale.ROOT, "%.5f,%.5f", lat / 1e6, lon / 1e6);
    }

    /** Distance in metres between two micro-degree positions (haversine). */
    static double meters(int lat1, int lon1, int lat2, int lon2) {
        double p1 = Math.toRadians(lat1 / 1e6), p2 = Math.toRadians(lat2 / 1e6);
        double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- views shared by both APIs ----

    private static final String[] INPUTS = {"AutoGearBoxStateP", "EngineOff", "EngineHoodOpen", "IgnitionOff", "DoorsOpen", "LocksOpen",
            "WindowsOpen", "HazardLights", "DippedBeam", "ParkingBrake", "StarterLock"};

    private static boolean input(Car c, int i) {
        switch (i) {
            case 0: return c.GearP; case 1: return c.EngineOff; case 2: return c.EngineHoodOpen; case 3: return c.IgnitionOff;
            case 4: return !c.DoorsClosed; case 5: return !c.Locked; case 6: return !c.WindowsClosed; case 7: return c.HazardLights;
            case 8: return c.DippedBeam; case 9: return c.GearP && c.IgnitionOff; default: return c.StarterLocked;
        }
    }

    /** ObjInputMapData: signal i of INPUTS is read from device input EB_i, the same for every car. */
    JsonObject inputMap(Car c) {
        JsonObject o = Json.o("ObjId", c.ObjId);
        for (int i = 0; i < INPUTS.length; i++) {
            o.add(INPUTS[i] + "Element", Json.o("Id", i, "Type", 0));
            o.addProperty(INPUTS[i], i);
        }
        return o;
    }

    /** ObjInputStateData from the car's state; SourceBytes carries the inputs as a little-endian bit mask (bit i = EB_i). */
    JsonObject inputState(Car c) {
        int mask = 0;
        for (int i = 0; i < INPUTS.length; i++) if (input(c, i)) mask |= 1 << i;
        return Json.o("RecId", lastRec(c).RecId, "SourceBytes", new int[]{mask & 0xFF, (mask >> 8) & 0xFF, 0, 0},
                "DoorsClosed", c.DoorsClosed, "WindowsClosed", c.WindowsClosed, "EngineOff", c.EngineOff, "IgnitionOff", c.IgnitionOff,
                "StarterLock", c.StarterLocked, "LocksOpen", !c.Locked, "HazardLights", c.HazardLights, "DippedBeam", c.DippedBeam,
                "EngineHoodOpen", c.EngineHoodOpen, "AutoGearboxStateP", c.GearP);
    }

    /** The same test as ObjInputStateData.isValidForFinishRent. */
    static boolean finishReady(Car c) {
        return c.IgnitionOff && c.DoorsClosed && c.WindowsClosed && !c.HazardLights && !c.EngineHoodOpen && !c.DippedBeam && c.GearP;
    }

    /** ClientObjData for a car, with its last record (and ATRec availability) as LastSampleRec. */
    JsonObject objData(Car c) {
        boolean free = availableNow(c);
        JsonObject rec = Json.GSON.toJsonTree(lastRec(c)).getAsJsonObject();
        rec.addProperty("IsAvailable", free);
        rec.addProperty("Open", !c.Locked);
        rec.addProperty("Armed", c.Locked);
        rec.add("ATRec", Json.o("IsAvailable", free, "ObjInactivityNote", c.Active ? null : c.InactivityNote));
        JsonObject base = null;
        for (JsonObject b : bases) if (b.get("Id").getAsInt() == c.BaseId) base = b;
        double perHour = c.PricePerMinute * 60 / 100.0;
        return Json.o("ObjId", c.ObjId, "ObjName", c.ObjName, "ObjExtName", c.Beacon != null ? c.Beacon : c.RegNo, "ObjType", c.ObjType, "VehicleClass", c.VehicleClass, "GroupName", c.GroupName,
                "ObjBasePointId", c.BaseId, "ObjBasePointName", base == null ? null : base.get("Name").getAsString(),
                "FuelTank", c.FuelTank, "ObjFuelUseMixed", c.FuelUse, "IsFuelVehicle", true, "HasBattery", c.Battery, "HasCanTotalOdometer", true,
                "UsageCostPerHour", perHour, "GroupUsageCostPerHour", perHour, "UsageCostPerKilometer", c.PricePerKm / 100.0,
                "GroupUsageCostPerKilometer", c.PricePerKm / 100.0, "GroupMinCostOfUsage", c.MinCost / 100.0, "LastSampleRec", rec);
    }
}
