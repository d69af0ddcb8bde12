/*
 * Stand-in for the RBA SDK's native utility library "csdkutility". The code loads it before
 * "rbaconnector" (RbaOperation.initialize, NativeCardReadDemo); the simulated terminal lives in
 * rbaconnector.c, so this library has nothing to provide.
 */
typedef int csdkutility_empty_unit;
