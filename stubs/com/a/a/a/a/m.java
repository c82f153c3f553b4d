// Stand-in for the licensing library's callback interface (obfuscated name kept): no registry
// serves that library. a() is called when the licence is allowed, a(reason) when it is refused
// and b(errorCode) when the check itself fails.
package com.a.a.a.a;

public interface m {

	void a();

	void a(int reason);

	void b(int errorCode);

}
