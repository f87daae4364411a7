package com.navideck.universal_ble

/**
 * An error handed to the Flutter side: code, message and details travel as they are.
 */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()

enum class UniversalBleErrorCode {
    FAILED,
    READ_NOT_PERMITTED,
    WRITE_NOT_PERMITTED,
    INSUFFICIENT_AUTHENTICATION,
    OPERATION_NOT_SUPPORTED,
    INVALID_OFFSET,
    INSUFFICIENT_AUTHORIZATION,
    INVALID_ATTRIBUTE_LENGTH,
    INSUFFICIENT_ENCRYPTION,
    DEVICE_DISCONNECTED
}

enum class CharacteristicProperty(val value: Int) {
    Broadcast(0),
    Read(1),
    WriteWithoutResponse(2),
    Write(3),
    Notify(4),
    Indicate(5),
    AuthenticatedSignedWrites(6),
    ExtendedProperties(7)
}
