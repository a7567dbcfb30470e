package com.obnomex.p4p.pdfmedia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Builds the HTML page of an article (PdfArticleJson) from the group's article-view template (getTemplateFile):
 * {{fontSize}} and {{&lt;key&gt;}} for each text of the article's content ({{image}} as a file URL) are filled in,
 * unknown placeholders left empty. Keeps the pages built, by PdfArticleJson.getUniqueKey.
 */
public class PdfArticleJsonHtmlLoader
{
	/** the template when the group has none (yet) */
	public static final String DEFAULT_TEMPLATE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
			+ "<style>body{font-family:sans-serif;font-size:{{fontSize}};margin:16px}img{max-width:100%}</style></head><body>"
			+ "<p>{{topline}}</p><h1>{{title}}</h1><h2>{{subtitle}}</h2><p><b>{{teaser}}</b></p>"
			+ "<img src=\"{{image}}\" onerror=\"this.style.display='none'\"><div>{{body}}</div><p><i>{{author}}</i></p></body></html>";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

	protected final File mTemplateDir;
	protected final File mMediaDir;
	protected String mTemplate;
	protected final Map<String, Article> mCache = new HashMap<>();

	public static class Article
	{
		protected final String mHtml;
		protected final String mFontSize;

		protected Article(String html, String fontSize)
		{
			mHtml = html;
			mFontSize = fontSize;
		}

		/** the page; without its scripts (e.g. for an e-mail) if withScripts is false */
		public String getHtml(boolean withScripts)
		{
			return withScripts ? mHtml : mHtml.replaceAll("(?is)<script\\b.*?</script>", "");
		}
	}

	/** templateDir may be null (no template) */
	public PdfArticleJsonHtmlLoader(File templateDir, File mediaDir)
	{
		mTemplateDir = templateDir;
		mMediaDir = mediaDir;
	}

	/** the template file: the newest HTML file of the template folder, else its newest file; null if there is none */
	protected File getTemplateFile()
	{
		File[] files = mTemplateDir != null ? mTemplateDir.listFiles() : null;
		File best = null;
		for (File f : files != null ? files : new File[0])
		{
			if (!f.isFile())
				continue;
			int cmp = best == null ? 1 : Boolean.compare(isHtml(f), isHtml(best));
			if (cmp > 0 || cmp == 0 && f.lastModified() > best.lastModified())
				best = f;
		}
		return best;
	}

	private static boolean isHtml(File f)
	{
		return f.getName().toLowerCase().matches(".*\\.html?");
	}

	protected synchronized String getTemplate()
	{
		if (mTemplate == null)
		{
			File file = getTemplateFile();
			try
			{
				mTemplate = file != null ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : DEFAULT_TEMPLATE;
			}
			catch (IOException e)
			{
				mTemplate = DEFAULT_TEMPLATE;
			}
		}
		return mTemplate;
	}

	/** the page built before, null if none was */
	public synchronized Article getCachedArticleByUniqueId(String uniqueKey)
	{
		return mCache.get(uniqueKey);
	}

	/** the article's page with that CSS font size, built now or before */
	public synchronized Article loadArticle(PdfMedia.PdfArticleJson article, String fontSize)
	{
		Article a = mCache.get(article.getUniqueKey());
		if (a != null && a.mFontSize.equals(fontSize))
			return a;

		JSONObject content = article.getContent() != null ? article.getContent() : new JSONObject();
		Matcher m = PLACEHOLDER.matcher(getTemplate());
		StringBuffer html = new StringBuffer();
		while (m.find())
		{
			String key = m.group(1);
			Object value = key.equals("fontSize") ? fontSize : content.opt(key);
			String text = value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : "";
			if (key.equals("image") && text.length() > 0)
			{
				File img = new File(mMediaDir, text);
				text = img.exists() ? "file://" + img.getAbsolutePath() : "";
			}
			m.appendReplacement(html, Matcher.quoteReplacement(text));
		}
		m.appendTail(html);

		a = new Article(html.toString(), fontSize);
		mCache.put(article.getUniqueKey(), a);
		return a;
	}
}
