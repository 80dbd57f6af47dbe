package pl.garbevio.m.comboclientmobile.model;

/**
 * Stages and outcomes of a sent command; with no explicit codes, the ordinals follow declaration
 * order.
 */
public enum SendCommandStatus {ToSend, Ok, Timeout, Expired, DeviceError, UnknownError, NotSupported, @SuppressWarnings("ucd") SentWaitingForResponse }
