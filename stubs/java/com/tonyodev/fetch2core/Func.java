// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2core), which is not
// available here. A one-method callback that receives a result; Fetch calls it on the main thread.
package com.tonyodev.fetch2core;

public interface Func<R> {

    void call(R result);
}
