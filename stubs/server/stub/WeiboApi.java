package stub;

/** The stand-in server's interfaces of one area of the app (see StubServer). */
public class WeiboApi {
	static void register() {
	}
}
