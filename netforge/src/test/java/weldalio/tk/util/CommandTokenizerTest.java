package weldalio.tk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class CommandTokenizerTest {

	@Test
	public void quoting() throws IOException {
		// The default CGI command with an escaped index query: the single-quoted part is one
		// argument and keeps the shell escapes, \' included.
		assertArrayEquals(new String[] {"/bin/sh", "-c", "cd /tmp; exec /d/p a\\;b\\'c"},
			CommandTokenizer.tokenize("/bin/sh -c 'cd /tmp; exec /d/p a\\;b\\'c'"));
		// Double quotes group, a backslash escapes a quote or space outside quotes, and '' yields
		// an empty argument.
		assertArrayEquals(new String[] {"a b", "c\"d", "e f", "", "g"},
			CommandTokenizer.tokenize("  \"a b\" c\\\"d e\\ f '' g "));
		// Adjacent quoted and bare pieces join into one argument.
		assertArrayEquals(new String[] {"xyz"}, CommandTokenizer.tokenize("x'y'\"z\""));
	}

	@Test
	public void unclosedQuote() {
		try {
			// An unclosed quote throws IOException rather than returning a partial list.
			CommandTokenizer.tokenize("/bin/sh -c 'echo");
			fail();
		} catch (IOException e) {}
	}
}
