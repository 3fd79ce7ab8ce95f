package com.galnovik.android.melridex;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.common.MelridexContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoginTest extends CloudTestBase {

	@Test
	public void logInOpensHomeWithCountsFromServer() throws Exception {
		Files.write(new File(data, "alice@mail.example/files/a.jpg").toPath(), new byte[] { 1, 2, 3 });
		EntryActivity home = login("alice@mail.example", "alice-pass");
		TextView files = home.findViewById(R.id.filesCount);
		waitUntil(() -> files.getText().toString().equals("1个"));
		assertEquals("1个", ((TextView) home.findViewById(R.id.backupImageCount)).getText().toString());
		assertEquals("Alice", MelridexContext.mDevice.getNick());
	}
}
