// Stand-in for the host framework: the record that it keeps of a completed share.
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
	public static class a {
		/** The shared item's id on the platform. */
		public String a;
		/** The text. */
		public String b;
		/** The image URLs. */
		public ArrayList<String> d = new ArrayList<String>();
		/** The platform's reply. */
		public HashMap<String, Object> g;
	}
}
