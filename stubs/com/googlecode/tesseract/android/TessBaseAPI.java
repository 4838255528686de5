package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
			byte[] text = process.getInputStream().readAllBytes();
			process.waitFor();
			return new String(text, StandardCharsets.UTF_8);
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
