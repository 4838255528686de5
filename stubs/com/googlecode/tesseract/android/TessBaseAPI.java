package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for tess-two's TessBaseAPI, whose native engine can't load on this host: the image is
 * written as a PNG and recognised by the machine's tesseract program.
 */
public class TessBaseAPI {
	private String dataPath;
	private String language;
	private File image;

	/**
	 * @param dataPath the folder that holds tessdata
	 */
	public boolean init(String dataPath, String language) {
		this.dataPath = dataPath;
		this.language = language;
		return new File(dataPath, "tessdata" + File.separator + language + ".traineddata").exists();
	}

	public void setImage(Bitmap bitmap) {
		try {
			image = File.createTempFile("tess", ".png");
			FileOutputStream out = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getUTF8Text() {
		try {
			Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
					"--tessdata-dir", dataPath + File.separator + "tessdata", "-l", language)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			in.transferTo(text);
			process.waitFor();
			return text.toString(StandardCharsets.UTF_8.name());
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void end() {
		if (image != null) {
			image.delete();
			image = null;
		}
	}
}
