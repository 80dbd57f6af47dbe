package pl.garbevio.m.comboclientmobile.model;

/**
 * Report kinds with no explicit codes, so each constant's ordinal follows declaration order.
 */
public enum ReportType {Trace, TripReportWithMap, AggressiveDriving, SummarySimple}
