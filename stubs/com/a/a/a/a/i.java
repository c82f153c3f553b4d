// Stand-in for the licensing library's checker (obfuscated name kept): no registry serves that
// library and its licence server is not rebuilt. Its check always refuses with reason 561 (not
// licensed); nothing can make it allow.
package com.a.a.a.a;

public class i {

	static final int NOT_LICENSED = 561;

	/** Runs the licence check: always answers the callback with a refusal. */
	public void a(m callback) {
		callback.a(NOT_LICENSED);
	}

	/** Releases the checker after an answer. */
	public void a() {
	}

}
