/*
 * Exposes the remote service's endpoints as static methods, each of which sends one request
 * through an AsyncEngineTask (or the inherited invoke) and hands the parsed reply to a
 * ResultCallback. State is shared through static fields: baseUrl, the API address that almost
 * every call targets; userData and extendedData, cached from login; and the inherited session.
 * login, or any successful getConfigData, must set baseUrl before the session-bound calls. Calls
 * that can run before login (terms, agreements, tax-number lookup, registration, password reset)
 * first resolve the address through getConfigData. Several wrapper callbacks update the cached
 * user before passing the reply on, and reset and logout2 clear the cache.
 */
package pl.cysavo.pda.android.alttaxishared.api;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.data.Agreement;
import pl.cysavo.pda.android.alttaxishared.data.AgreementsData;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiExtendedData;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUsageData;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.BaseDataList;
import pl.cysavo.pda.android.alttaxishared.data.CancelReservationParams;
import pl.cysavo.pda.android.alttaxishared.data.ClientObjList;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentDataList;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovData;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovDataList;
import pl.cysavo.pda.android.alttaxishared.data.CostData;
import pl.cysavo.pda.android.alttaxishared.data.MoneyBox;
import pl.cysavo.pda.android.alttaxishared.data.ObjAvailabilityDataList;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.ObjsReservabilityData;
import pl.cysavo.pda.android.alttaxishared.data.ParkingDataList;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.RentHistory;
import pl.cysavo.pda.android.alttaxishared.data.RentParkingData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationList;
import pl.cysavo.pda.android.alttaxishared.data.ResetPasswordParams;
import pl.cysavo.pda.android.alttaxishared.data.StartUsageParams;
import pl.cysavo.pda.android.alttaxishared.data.StopUsageParams;
import pl.cysavo.pda.android.alttaxishared.data.TermsOfUseData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.data.ClientObjMediaData;
import pl.cysavo.pda.android.shared.data.ClientObjMediaDataList;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.data.ObjMediaDataParams;
import pl.cysavo.pda.android.shared.logging.Logger2;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.m.comboclientmobile.model.ClientStartupData;
import pl.garbevio.m.comboclientmobile.model.ConfigData;
import pl.garbevio.m.comboclientmobile.model.DateRange;
import pl.garbevio.m.comboclientmobile.model.DateRangeList;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.tools.DateHelper;
import pl.garbevio.m.comboclientmobile.tools.JsonHelper;

/**
 * Stateless facade over shared static fields: callers never construct it, and every method is
 * static, so all screens share one baseUrl and one cached user.
 */
public class AltTaxiApi extends BaseEngine {
    /**
     * API address used by most calls. login sets it, getConfigData's success callback overwrites
     * it, and reset clears it. Any method that goes through getConfigData therefore also switches
     * this field to the address that config returned.
     */
    private static String baseUrl;
    /**
     * Cached user. login, sendRegistration and updateUser replace it. acceptAgreements,
     * acceptTermsOfUse and fetchAgreementsData change parts of it in place, and reset sets it to
     * null.
     */
    private static AltTaxiUserData userData;
    /**
     * Assigned only in login and read only by getCurrentRentData.
     */
    private static AltTaxiExtendedData extendedData;

    /**
     * Returns a status code: -12 if the parsed user's email is not verified, 2 if the user is
     * inactive, 1 on success. Without user data it returns the integer held in AdditionalData, or
     * -10 if that text is missing or not numeric. For example, AdditionalData "-3" gives no user
     * data, and parseInt then returns -3.
     */
    public static int login(LoginModel loginModel, String baseServer, ClientStartupData clientStartupData) {
        // session and baseUrl are stored before parsing, so they keep these values even when the
        // method returns a failure code.
        session = loginModel;
        baseUrl = baseServer;

        try {
            userData = JsonHelper.fromJson(clientStartupData.AdditionalData, AltTaxiUserData.class);
            if (userData != null) {
                // Copies the password from the login model into the cached user, so later code
                // reading userData.Password sees what was typed at login.
                userData.Password = loginModel.Password;
                if (userData.TermsOfUseData != null) {
                    // Turns the relative PDF paths of the cached terms into absolute ones under
                    // the address just stored.
                    prependPdfPaths(userData.TermsOfUseData, baseUrl);
                }
                // Only reached when parsing the user data gave user data. Otherwise, extendedData
                // keeps its value from any earlier login.
                extendedData = new AltTaxiExtendedData(clientStartupData.ExtendedData);
            }
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // AdditionalData is not user JSON, for example a bare error code read below.
            userData = null;
            Logger2.error("AltTaxiEngine", e.toString());
        }

        // Email verification is checked before inactivity, so an unverified user who is also
        // inactive gets -12, not 2.
        if (userData != null) {
            if (!userData.UserEmailVerified) {
                return -12;
            }

            if (userData.IsInactive) {
                return 2;
            }

            return 1;
        }
        // Fallback for when no user data was parsed: the service may have put a bare numeric code
        // in AdditionalData instead of JSON.
        if (clientStartupData != null && clientStartupData.AdditionalData != null) {
            try {
                return Integer.parseInt(clientStartupData.AdditionalData);
            } catch (NumberFormatException ex) {
                Logger2.warn("AltTaxiEngine", "Login failed, but in clientStartupData.AdditionalData was not an error code");
            }
        }

        // -10 is the catch-all result when neither user data nor a numeric code could be read.
        return -10;
    }

    public static AltTaxiUserData getUserData() {
        return userData;
    }

    /**
     * id and to are concatenated into the path as given. The reply is returned as a raw string.
     */
    public static void getRegisterCreditCardFormUrl(int id, final String to, ResultCallback<String> resultCallback) {
        new AsyncEngineTask<String>(baseUrl, "/payment/getRegisterCreditCardFormUrl/" + id + "/" + to, null, String.class, true, true, resultCallback).execute();
    }

    public static void getCurrentAreas(int areaType, ResultCallback<String> resultCallback) {
        new AsyncEngineTask<String>(baseUrl, "/rent/getCurrentAreas?areaType=" + areaType, null, String.class, true, true, resultCallback).execute();
    }

    /**
     * The request takes arrays of ids and media types. Here each array holds exactly one entry, so
     * one object is queried for one media type.
     */
    public static void getObjMediaData(int objId, ClientObjMediaData.MediaTypes photoMediaType, ResultCallback<ClientObjMediaDataList> resultCallback) {
        ObjMediaDataParams objMediaDataParams = new ObjMediaDataParams();
        objMediaDataParams.ObjIds = new int[1];
        objMediaDataParams.MediaTypes = new long[1];
        objMediaDataParams.ObjIds[0] = objId;
        objMediaDataParams.MediaTypes[0] = photoMediaType.getValue();
        new AsyncEngineTask<ClientObjMediaDataList>(baseUrl, "/client/getObjMediaData", objMediaDataParams, ClientObjMediaDataList.class, true, true, resultCallback).execute();
    }

    /**
     * The array of ids is the request body. On success, the cached agreements are synced to that
     * array before the caller is notified.
     */
    public static void acceptAgreements(final int loginType, final int agreementIds[], final ResultCallback<Void> callback) {
        new AsyncEngineTask<Void>(baseUrl, "/user/acceptAgreements/" + loginType, agreementIds, Void.class, true, true, new ResultCallback<Void>() {
            // Linear search that stops at the first match. It returns false for an empty array.
            private boolean isAgreedTo(int agreementId, int agreementIds[]) {
                boolean result = false;
                for (int otherId : agreementIds) {
                    if (otherId == agreementId) {
                        result = true;
                        break;
                    }
                }
                return result;
            }

            @Override
            public void onResult(Void aVoid) {
                // Every cached agreement is overwritten, so any agreement not in the sent array
                // becomes false. For example, cached ids 1, 2 and 3 with [1, 3] sent give true,
                // false, true.
                if (userData.AgreementsData != null && userData.AgreementsData.Agreements != null) {
                    for (Agreement agreement : userData.AgreementsData.Agreements) {
                        agreement.AgreedTo = isAgreedTo(agreement.Id, agreementIds);
                    }
                }
                if (callback != null) {
                    callback.onResult(aVoid);
                }
            }

            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        }).execute();
    }

    /**
     * Posts a LoginModel built from clientId and username, with no password, to the login server
     * rather than to baseUrl. On success, the returned client API address becomes the new baseUrl
     * before the caller's onResult runs.
     */
    public static void getConfigData(String loginServer, String clientId, String username, ResultCallback<ConfigData> resultCallback) {
        new AsyncEngineTask<ConfigData>(loginServer, "/client/getConfigData",
                new LoginModel(clientId, username, null), ConfigData.class,
                false, true, new ResultCallback<ConfigData>() {
            @Override
            public void onResult(ConfigData result) {
                // Stored globally, so later session-bound calls target the address from the most
                // recent config reply.
                baseUrl = result.getClientWebApiAddress();
                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
            }

            @Override
            public void onError(int error) {
                if (resultCallback != null) {
                    resultCallback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (resultCallback != null) {
                    resultCallback.onDone();
                }
            }
        }).execute();
    }

    /**
     * Uses the stored address if there is one. Otherwise it fetches config with the application's
     * login server and API key and no username, then loads the terms from the returned address.
     */
    public static void getTermsOfUse(final String companyName, final String email, final ResultCallback<TermsOfUseData> callback) {
        if (baseUrl != null) {
            fetchTermsOfUse(baseUrl, companyName, email, callback);
        } else {
            getConfigData(AltTaxiApplication.getInstance().getLoginServer(), AltTaxiApplication.getInstance().getApiKey(), null,
                    new ResultCallback<ConfigData>() {
                        @Override
                        public void onResult(ConfigData result) {
                            // The address from config is passed explicitly. getConfigData's own
                            // callback has also just stored it in baseUrl.
                            fetchTermsOfUse(result.getClientWebApiAddress(), companyName, email, callback);
                        }

                        @Override
                        public void onError(int error) {
                            if (callback != null) {
                                callback.onError(error);
                                callback.onDone();
                            }
                        }

                        // Left empty on purpose: on success the terms request sends onDone itself,
                        // and forwarding here as well would give the caller two onDone calls.
                        @Override
                        public void onDone() {
                        }
                    });
        }
    }

    /**
     * The baseUrl parameter shadows the static field, so the request and the PDF prefix both use
     * the address passed in.
     */
    private static void fetchTermsOfUse(final String baseUrl, final String companyName, final String email, final ResultCallback<TermsOfUseData> callback) {
        new AsyncEngineTask<TermsOfUseData>(baseUrl, "/user/getTermsOfUse/" + companyName + "/" + email,
                null, TermsOfUseData.class,
                false, true, new ResultCallback<TermsOfUseData>() {
            @Override
            public void onResult(TermsOfUseData termsOfUse) {
                // A null reply is passed to the caller unchanged, without touching any paths.
                if (termsOfUse != null) {
                    prependPdfPaths(termsOfUse, baseUrl);
                }
                if (callback != null) {
                    callback.onResult(termsOfUse);
                }
            }

            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        }).execute();
    }

    /**
     * Config is looked up with the new user's company name and email. The registration is then
     * sent to the API address from that reply, which getConfigData also stores in baseUrl.
     */
    public static void registerUser(final String loginServer, final AltTaxiUserData newUserData, final ResultCallback<AltTaxiUserData> resultCallback) {
        getConfigData(loginServer, newUserData.CompanyName, newUserData.Email, new ResultCallback<ConfigData>() {
            @Override
            public void onResult(ConfigData configData) {
                sendRegistration(configData.getClientWebApiAddress(), newUserData, resultCallback);
            }

            @Override
            public void onError(int i) {
                if (resultCallback != null) {
                    resultCallback.onError(i);
                    resultCallback.onDone();
                }
            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * On success, the server's reply replaces the cached user.
     */
    private static void sendRegistration(String baseServer, final AltTaxiUserData newUserData, final ResultCallback<AltTaxiUserData> resultCallback) {
        new AsyncEngineTask<AltTaxiUserData>(baseServer, "/user/register", newUserData, AltTaxiUserData.class, false, true, new ResultCallback<AltTaxiUserData>() {
            @Override
            public void onResult(AltTaxiUserData userData) {
                // Qualified with the class name because the callback parameter of the same name
                // shadows the static field.
                AltTaxiApi.userData = userData;
                if (resultCallback != null) {
                    resultCallback.onResult(userData);
                }
            }

            @Override
            public void onError(int error) {
                if (resultCallback != null) {
                    resultCallback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (resultCallback != null) {
                    resultCallback.onDone();
                }
            }
        }).execute();
    }

    /**
     * Sends the guid unchanged as a query value and returns the service's boolean.
     */
    public static void isObjOpened(String localObjGuid, ResultCallback<Boolean> resultCallback) {
        new AsyncEngineTask<Boolean>(baseUrl, "/client/isObjOpened?guid=" + localObjGuid, null, Boolean.class, true, true, resultCallback).execute();
    }

    /**
     * With getConfigForServer true, loginServer is treated as the login server and the reset goes
     * to the API address from config. With it false, loginServer is used directly as the API
     * address.
     */
    public static void resetPassword(String loginServer, boolean getConfigForServer, final ResetPasswordParams params, final ResultCallback<Boolean> resultCallback) {
        if (getConfigForServer) {
            getConfigData(loginServer, params.CompanyName, params.UserName,
                    new ResultCallback<ConfigData>() {
                        @Override
                        public void onResult(ConfigData configData) {
                            // The caller's callback is given to the task directly, so the task
                            // itself delivers onResult or onError and onDone.
                            new AsyncEngineTask<Boolean>(configData.getClientWebApiAddress(), "/user/resetPassword", params, Boolean.class, false, true, resultCallback).execute();
                        }

                        @Override
                        public void onError(int error) {
                            // The reset never runs after a config failure, so onDone is sent here
                            // to close the caller's flow.
                            if (resultCallback != null) {
                                resultCallback.onError(error);
                                resultCallback.onDone();
                            }
                        }

                        @Override
                        public void onDone() {

                        }
                    });
        } else {
            // No config lookup: the request goes straight to the address given.
            new AsyncEngineTask<Boolean>(loginServer, "/user/resetPassword", params, Boolean.class, false, true, resultCallback).execute();
        }
    }

    /**
     * Both dates are formatted with DateHelper and sent as query values.
     */
    public static void getRentHistory(Date dateFrom, Date dateTo, ResultCallback<RentHistory> resultCallback) {
        new AsyncEngineTask<RentHistory>(baseUrl, "/history/getRentHistory?startDate=" + DateHelper.formatDate(dateFrom) + "&stopDate=" + DateHelper.formatDate(dateTo), null, RentHistory.class, true, true, resultCallback).execute();
    }

    public static void addUsageData(AltTaxiUsageData usageData, ResultCallback<Void> resultCallback) {
        new AsyncEngineTask<Void>(baseUrl, "/report/addUsageData", usageData, Void.class, true, true, resultCallback).execute();
    }

    /**
     * dataTypes is a bit mask that goes into the path and tells which parts of the user are being
     * updated. On success, the server's reply replaces the cached user.
     */
    public static void updateUser(final AltTaxiUserData updatedUserData, final long dataTypes, final ResultCallback<AltTaxiUserData> callback) {
        new AsyncEngineTask<AltTaxiUserData>(baseUrl, "/user/update/" + dataTypes, updatedUserData, AltTaxiUserData.class, true, true, new ResultCallback<AltTaxiUserData>() {
            @Override
            public void onResult(AltTaxiUserData altTaxiUserData) {
                userData = altTaxiUserData;
                // When the mask includes the password flag, the session password is updated so
                // later session use carries the new value.
                if ((dataTypes & AltTaxiUserData.DataType.Password.getValue()) > 0) {
                    session.Password = updatedUserData.Password;
                }
                // When the mask includes the licence-photo flag, the local photo files sent with
                // the update are deleted. This happens only on success, so the files are kept if
                // the request fails.
                if ((dataTypes & AltTaxiUserData.DataType.DriverLicensePhoto.getValue()) > 0) {
                    if (updatedUserData.DrivingLicencePhotoPath1 != null) {
                        new File(updatedUserData.DrivingLicencePhotoPath1).delete();
                    }
                    if (updatedUserData.DrivingLicencePhotoPath2 != null) {
                        new File(updatedUserData.DrivingLicencePhotoPath2).delete();
                    }
                }
                if (callback != null) {
                    callback.onResult(altTaxiUserData);
                }
            }

            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        }).execute();
    }

    public static void cancelReservation(ObjStateData objState, ResultCallback<RentData> resultCallback) {
        // A null objState sends no body instead of building CancelReservationParams.
        new AsyncEngineTask<RentData>(baseUrl, "/rent/cancelReservation", objState != null ? new CancelReservationParams(objState) : null, RentData.class, true, true, resultCallback).execute();
    }

    public static void startUsage(ObjStateData objState, boolean confirmed, Date date, ResultCallback<RentData> resultCallback) {
        // A given date is converted with DateUtils.parseUtc before sending. A null date stays
        // null.
        new AsyncEngineTask<RentData>(baseUrl, "/rent/startUsage", new StartUsageParams(objState, confirmed, date != null ? DateUtils.parseUtc(date) : null), RentData.class, true, true, resultCallback).execute();
    }

    public static void stopUsage(ObjStateData objState, boolean confirmed, ResultCallback<RentData> resultCallback) {
        // The confirmed flag travels in StopUsageParams with the object state.
        new AsyncEngineTask<RentData>(baseUrl, "/rent/stopUsage", new StopUsageParams(objState, confirmed), RentData.class, true, true, resultCallback).execute();
    }

    public static void startReservation(ReservationData reservationData, ResultCallback<RentData> resultCallback) {
        // reservationData is sent as it is, unlike addReservation, which converts the times on a
        // copy first.
        new AsyncEngineTask<RentData>(baseUrl, "/rent/startReservation", reservationData, RentData.class, true, true, resultCallback).execute();
    }

    public static void getMyUser(ResultCallback<AltTaxiUserData> resultCallback) {
        // Fetches the user but, unlike updateUser, does not store the reply in the cached user.
        new AsyncEngineTask<AltTaxiUserData>(baseUrl, "/user/getMyUser", null, AltTaxiUserData.class, true, true, resultCallback).execute();
    }

    public static void checkObjsReservability(DateRange dateRange, int baseId, ResultCallback<ObjsReservabilityData> resultCallback) {
        // A baseId of zero or less is sent as the literal text null. For example, 0 gives
        // "&baseId=null" and 7 gives "&baseId=7".
        new AsyncEngineTask<ObjsReservabilityData>(baseUrl, "/rent/checkObjsReservability?startDate=" + DateHelper.formatDate(dateRange.StartTime) + "&stopDate=" + DateHelper.formatDate(dateRange.StopTime) + "&baseId=" + (baseId > 0 ? baseId : "null"), null, ObjsReservabilityData.class, true, true, resultCallback).execute();
    }

    public static void getObjAvailability(DateRange range, Integer baseId, Integer objId, ResultCallback<ObjAvailabilityDataList> resultCallback) {
        // Null boxed ids are written as the text null, and any other value is written as its
        // number.
        new AsyncEngineTask<ObjAvailabilityDataList>(baseUrl, "/rent/getObjAvailability?startDate=" + DateHelper.formatDate(range.StartTime) + "&stopDate=" + DateHelper.formatDate(range.StopTime)
                + "&baseId=" + (baseId == null ? "null" : baseId) + "&objId=" + (objId == null ? "null" : objId), null, ObjAvailabilityDataList.class, true, true, resultCallback).execute();
    }

    public static void getAvailability(DateRange range, Integer baseId, Integer objId, int afterReservation, ResultCallback<DateRangeList> resultCallback) {
        // afterReservation is sent as the forMinutes query value.
        new AsyncEngineTask<DateRangeList>(baseUrl, "/rent/getAvailability?startDate=" + DateHelper.formatDate(range.StartTime) + "&stopDate=" + DateHelper.formatDate(range.StopTime)
                + "&baseId=" + (baseId == null ? "null" : baseId) + "&objId=" + (objId == null ? "null" : objId) + "&forMinutes=" + afterReservation, null, DateRangeList.class, true, true, resultCallback).execute();
    }

    public static void getReservations(DateRange range, ResultCallback<ReservationList> resultCallback) {
        // Only the range's start and stop times are sent.
        new AsyncEngineTask<ReservationList>(baseUrl, "/rent/getReservations?startDate=" + DateHelper.formatDate(range.StartTime) + "&stopDate=" + DateHelper.formatDate(range.StopTime), null, ReservationList.class, true, true, resultCallback).execute();
    }

    /**
     * Reads the rent cached at login without a request. It returns null if no login has filled
     * extendedData.
     */
    public static RentData getCurrentRentData() {
        return extendedData != null ? extendedData.currentRent : null;
    }

    /**
     * pointId is sent as the areaType query value.
     */
    public static void getAreaData(int pointId, ResultCallback<BaseDataList> resultCallback) {
        new AsyncEngineTask<BaseDataList>(baseUrl, "/rent/getAreaData?areaType=" + pointId, null, BaseDataList.class, true, true, resultCallback).execute();
    }

    /**
     * Same address choice as getTermsOfUse: the stored baseUrl if present, otherwise config lookup
     * with the application's login server and API key first.
     */
    public static void getAgreementsData(final String companyName, final String email, final ResultCallback<AgreementsData> callback) {
        if (baseUrl != null) {
            fetchAgreementsData(baseUrl, companyName, email, callback);
        } else {
            getConfigData(AltTaxiApplication.getInstance().getLoginServer(), AltTaxiApplication.getInstance().getApiKey(), null,
                    new ResultCallback<ConfigData>() {
                        @Override
                        public void onResult(ConfigData result) {
                            // The address from config is passed explicitly. getConfigData has also
                            // stored it in baseUrl by now.
                            fetchAgreementsData(result.getClientWebApiAddress(), companyName, email, callback);
                        }

                        @Override
                        public void onError(int error) {
                            // The agreements request never starts after a config failure, so
                            // onDone is forwarded here. onDone below stays empty to avoid a second
                            // call on success.
                            if (callback != null) {
                                callback.onError(error);
                                callback.onDone();
                            }
                        }

                        @Override
                        public void onDone() {

                        }
                    });
        }
    }

    private static void fetchAgreementsData(final String baseUrl, final String companyName, final String email, final ResultCallback<AgreementsData> callback) {
        // Company name and email become path segments.
        new AsyncEngineTask<AgreementsData>(baseUrl, "/user/getAgreementsData/" + companyName + "/" + email,
                null, AgreementsData.class, false, true,
                new ResultCallback<AgreementsData>() {
                    @Override
                    public void onResult(AgreementsData agreementsData) {
                        // The reply is attached to the cached user only when one exists. Before
                        // login it goes to the caller alone.
                        if (userData != null) {
                            userData.AgreementsData = agreementsData;
                        }

                        if (callback != null) {
                            callback.onResult(agreementsData);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    @Override
                    public void onDone() {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                }).execute();
    }

    public static void isStarterLockOff(String localObjGuid, ResultCallback<Boolean> resultCallback) {
        // Same query shape as isObjOpened, against a different endpoint.
        new AsyncEngineTask<Boolean>(baseUrl, "/client/isStarterLockOff?guid=" + localObjGuid, null, Boolean.class, true, true, resultCallback).execute();
    }

    public static void addReservation(ReservationData reservationData, ResultCallback<Boolean> resultCallback) {
        // Works on a copy. The time fields are reassigned on the new object, so the caller's
        // reservationData keeps its original StartTime and StopTime.
        ReservationData data = new ReservationData(reservationData);
        // Both times are converted with DateUtils.parseUtc before sending.
        data.StartTime = DateUtils.parseUtc(data.StartTime);
        data.StopTime = DateUtils.parseUtc(data.StopTime);
        new AsyncEngineTask<Boolean>(baseUrl, "/rent/addReservation", data, Boolean.class, true, true, resultCallback).execute();
    }

    /**
     * Replaces the list with absolute paths and sorts them. For example, base srv with b.pdf and
     * a.pdf gives srv/a.pdf followed by srv/b.pdf.
     */
    private static void prependPdfPaths(TermsOfUseData termsOfUse, String baseUrl) {
        ArrayList<String> paths = termsOfUse.PdfPaths;
        // A new list is built and filled from the old one, rather than changing entries in place.
        termsOfUse.PdfPaths = new ArrayList<String>();
        for (String relativePath : paths) {
            termsOfUse.PdfPaths.add(baseUrl + "/" + relativePath);
        }
        // Every entry has the same prefix, so the sort orders by relative path.
        Collections.sort(termsOfUse.PdfPaths);
    }

    public static void getOpenObjGuid(ResultCallback<String> resultCallback) {
        // The reply is returned as a raw string.
        new AsyncEngineTask<String>(baseUrl, "/client/getOpenObjGuid", null, String.class, true, true, resultCallback).execute();
    }

    public static void getReservableObjs(DateRange dateRange, int baseId, ResultCallback<ClientObjList> resultCallback) {
        // Same baseId rule as checkObjsReservability: zero or less becomes the text null.
        new AsyncEngineTask<ClientObjList>(baseUrl, "/rent/getReservableObjs?startDate=" + DateHelper.formatDate(dateRange.StartTime) + "&stopDate=" + DateHelper.formatDate(dateRange.StopTime) + "&baseId=" + (baseId > 0 ? baseId : "null"), null, ClientObjList.class, true, true, resultCallback).execute();
    }

    public static void reset() {
        // After this, getTermsOfUse, getAgreementsData and findCompaniesByNip fetch config again,
        // because baseUrl is null.
        baseUrl = null;
        userData = null;
        BaseEngine.logout();
    }

    public static void getArea(int pointId, ResultCallback<String> resultCallback) {
        // pointId is sent as a query value, and the area is returned as a raw string.
        new AsyncEngineTask<String>(baseUrl, "/rent/getArea?pointId=" + pointId, null, String.class, true, true, resultCallback).execute();
    }

    public static void isObjClosed(String localObjGuid, ResultCallback<Boolean> resultCallback) {
        // Same query shape as isObjOpened.
        new AsyncEngineTask<Boolean>(baseUrl, "/client/isObjClosed?guid=" + localObjGuid, null, Boolean.class, true, true, resultCallback).execute();
    }

    public static void getOpenLocksAndStarterLockOffObjGuid(ResultCallback<String> resultCallback) {
        new AsyncEngineTask<String>(baseUrl, "/client/getOpenLocksAndStarterLockOffObjGuid", null, String.class, true, true, resultCallback).execute();
    }

    public static void logout2() {
        // Local state is cleared only when the logout request succeeds. On error or completion
        // nothing happens, so the cached user and baseUrl remain.
        new AsyncEngineTask<Void>(baseUrl, "/user/logout", null, Void.class, true, true, new ResultCallback<Void>() {
            @Override
            public void onResult(Void ignored) {
                reset();
            }

            @Override
            public void onError(int error) {

            }

            @Override
            public void onDone() {

            }
        }).execute();
    }

    public static void deleteCreditCard(int id, ResultCallback<Boolean> resultCallback) {
        new AsyncEngineTask<Boolean>(baseUrl, "/payment/deleteCreditCard/" + id, null, Boolean.class, true, true, resultCallback).execute();
    }

    /**
     * Same address choice as getTermsOfUse: the stored baseUrl if present, otherwise config lookup
     * first.
     */
    public static void findCompaniesByNip(final String nip, final ResultCallback<CompanyGovDataList> callback) {
        if (baseUrl != null) {
            fetchCompaniesByNip(baseUrl, nip, callback);
        } else {
            getConfigData(AltTaxiApplication.getInstance().getLoginServer(), AltTaxiApplication.getInstance().getApiKey(), null,
                    new ResultCallback<ConfigData>() {
                        @Override
                        public void onResult(ConfigData result) {
                            fetchCompaniesByNip(result.getClientWebApiAddress(), nip, callback);
                        }

                        @Override
                        public void onError(int error) {
                            // Forwards the config failure as onError followed by onDone, since no
                            // lookup will follow.
                            if (callback != null) {
                                callback.onError(error);
                                callback.onDone();
                            }
                        }

                        @Override
                        public void onDone() {
                        }
                    });
        }
    }

    /**
     * Tries the multi-result endpoint first. On any error it retries the single-result endpoint
     * and wraps its one item in a list, so the caller always gets a list.
     */
    private static void fetchCompaniesByNip(final String baseUrl, final String nip, final ResultCallback<CompanyGovDataList> callback) {
        new AsyncEngineTask<CompanyGovDataList>(baseUrl, "/gov/findByNip/" + nip + "?supportsMultiResult=true",
                null, CompanyGovDataList.class, false, true,
                new ResultCallback<CompanyGovDataList>() {
                    @Override
                    public void onResult(CompanyGovDataList companyGovDataList) {
                        // The outer onDone is left empty so the fallback path does not finish
                        // twice. That is why the success path calls onDone here itself.
                        callback.onResult(companyGovDataList);
                        callback.onDone();
                    }

                    @Override
                    public void onError(int error) {
                        // Fallback request. Its onError and onDone go to the caller, so only the
                        // fallback's error code is reported.
                        new AsyncEngineTask<CompanyGovData>(baseUrl, "/gov/findByNip/" + nip, null, CompanyGovData.class, false, true,
                                new ResultCallback<CompanyGovData>() {
                                    @Override
                                    public void onResult(CompanyGovData companyGovData) {
                                        // Wraps the single result in a list with one entry, the
                                        // same type as the multi-result reply.
                                        CompanyGovDataList list = new CompanyGovDataList();
                                        list.add(companyGovData);
                                        callback.onResult(list);
                                    }

                                    @Override
                                    public void onError(int error) {
                                        callback.onError(error);
                                    }

                                    @Override
                                    public void onDone() {
                                        callback.onDone();
                                    }
                                }).execute();
                    }

                    // Empty on purpose: completion is reported either above on success or by the
                    // fallback task.
                    @Override
                    public void onDone() {
                    }
                }).execute();
    }

    public static void getCloseObjGuid(ResultCallback<String> resultCallback) {
        // The reply is returned as a raw string.
        new AsyncEngineTask<String>(baseUrl, "/client/getCloseObjGuid", null, String.class, true, true, resultCallback).execute();
    }

    public static void removeReservation(int shipmentId, ResultCallback<Boolean> resultCallback) {
        // shipmentId is sent as a query value, and the service answers with a boolean.
        new AsyncEngineTask<Boolean>(baseUrl, "/rent/removeReservation?shipmentId=" + shipmentId, null, Boolean.class, true, true, resultCallback).execute();
    }

    public static void getStarterLockOffGuid(ResultCallback<String> resultCallback) {
        // The reply is returned as a raw string.
        new AsyncEngineTask<String>(baseUrl, "/client/getStarterLockOffGuid", null, String.class, true, true, resultCallback).execute();
    }

    public static void getCostOfRemovingReservation(int shipmentId, ResultCallback<CostData> resultCallback) {
        // Shares the shipmentId query shape with getCostOfCancelingReservation but calls a
        // different endpoint.
        new AsyncEngineTask<CostData>(baseUrl, "/rent/getCostOfRemovingReservation?shipmentId=" + shipmentId, null, CostData.class, true, true, resultCallback).execute();
    }

    public static void getCurrentRent(ResultCallback<RentData> resultCallback) {
        // Fetches the current rent from the service. Unlike getCurrentRentData, it does not read
        // the login cache.
        new AsyncEngineTask<RentData>(baseUrl, "/rent/getCurrentRent", null, RentData.class, true, true, resultCallback).execute();
    }

    public static void getCostOfCancelingReservation(int shipmentId, ResultCallback<CostData> resultCallback) {
        new AsyncEngineTask<CostData>(baseUrl, "/rent/getCostOfCancelingReservation?shipmentId=" + shipmentId, null, CostData.class, true, true, resultCallback).execute();
    }

    public static void fetchCurrentRent(ResultCallback<RentData> resultCallback) {
        // Same endpoint and arguments as getCurrentRent, but sent through the inherited invoke
        // instead of a new AsyncEngineTask.
        invoke(baseUrl, "/rent/getCurrentRent", null, RentData.class, true, true, resultCallback);
    }

    public static void getMyObjInputState(ResultCallback<ObjInputStateData> resultCallback) {
        new AsyncEngineTask<ObjInputStateData>(baseUrl, "/client/getMyObjInputState", null, ObjInputStateData.class, true, true, resultCallback).execute();
    }

    public static void acceptTermsOfUse(final int id, final ResultCallback<Void> callback) {
        // id goes into the path. The wrapper callback updates the cache before passing the result
        // on.
        new AsyncEngineTask<Void>(baseUrl, "/user/acceptTermsOfUse/" + id, null, Void.class, true, true, new ResultCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                // This marks the cached terms as accepted and records the accepted version on the
                // cached user. Only login caches the terms, so each is updated only when present.
                if (userData != null) {
                    if (userData.TermsOfUseData != null) {
                        userData.TermsOfUseData.IsAccepted = true;
                    }
                    userData.AcceptedTermsOfUseVersion = id;
                }

                if (callback != null) {
                    callback.onResult(aVoid);
                }
            }

            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onDone() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        }).execute();
    }

    public static void fetchMyObjInputState(ResultCallback<ObjInputStateData> resultCallback) {
        // Same endpoint and arguments as getMyObjInputState, but sent through the inherited
        // invoke.
        invoke(baseUrl, "/client/getMyObjInputState", null, ObjInputStateData.class, true, true, resultCallback);
    }

    public static void getCurrentParking(ResultCallback<RentParkingData> resultCallback) {
        // The reply is parsed as RentParkingData.
        new AsyncEngineTask<RentParkingData>(baseUrl, "/rent/getCurrentParking", null, RentParkingData.class, true, true, resultCallback).execute();
    }

    public static void getPaymentData(ResultCallback<ClientPaymentDataList> resultCallback) {
        // The reply is parsed as ClientPaymentDataList.
        new AsyncEngineTask<ClientPaymentDataList>(baseUrl, "/payment/getPaymentData", null, ClientPaymentDataList.class, true, true, resultCallback).execute();
    }

    public static void getNextReservation(ResultCallback<ReservationData> resultCallback) {
        // The reply is parsed as a single ReservationData.
        new AsyncEngineTask<ReservationData>(baseUrl, "/rent/getNextReservation", null, ReservationData.class, true, true, resultCallback).execute();
    }

    public static void getParkingData(ResultCallback<ParkingDataList> resultCallback) {
        // Unlike most rent data, parking data comes from a client endpoint.
        new AsyncEngineTask<ParkingDataList>(baseUrl, "/client/getParkingData", null, ParkingDataList.class, true, true, resultCallback).execute();
    }

    public static void consumeReservation(ResultCallback<Void> resultCallback) {
        // Has no body and no payload in the reply. Only success or error reaches the callback.
        new AsyncEngineTask<Void>(baseUrl, "/rent/consumeReservation", null, Void.class, true, true, resultCallback).execute();
    }

    public static void getMoneyBox(ResultCallback<MoneyBox> resultCallback) {
        // The reply is parsed as MoneyBox.
        new AsyncEngineTask<MoneyBox>(baseUrl, "/payment/getMoneyBox", null, MoneyBox.class, true, true, resultCallback).execute();
    }
}
