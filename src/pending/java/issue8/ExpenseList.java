// Build placeholder, not app code: lets issue 4's screens compile (they only name ExpenseList.class)
// before issue 8 brings the real class into the build. Delete this file when it does:
// the two would then clash as a duplicate class.
// (kept out of com/zallalio/ttn/ on purpose: the pom's exclude list would otherwise drop it too.)
package com.zallalio.ttn.Receipt;

public class ExpenseList extends android.app.Activity {
}
