// Stand-in for the crash-reporting SDK's Kit: a service that Fabric.with would start.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
