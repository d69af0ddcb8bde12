/*
 * Stand-in for the RBA SDK's native library "RBA_SDK". The code loads it before "rbaconnector"
 * (RbaOperation.initialize's fallback, NativeCardReadDemo); the simulated terminal lives in
 * rbaconnector.c, so this library has nothing to provide.
 */
typedef int rba_sdk_empty_unit;
