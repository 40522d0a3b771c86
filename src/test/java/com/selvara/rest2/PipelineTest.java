package com.selvara.rest2;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;

import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.pipeline.DefaultPipeline;
import com.selvara.rest2.resourceprocessor.pipeline.Pipeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    /**
     * getAbsoluteFile resolves the path against the working directory, so the tests must run from
     * the module directory for the feed to exist.
     */
    private static final Uri FILE_FEED = Uri.fromFile(new File("src/test/assets/feeds/news.rss").getAbsoluteFile());

    /**
     * The result is a list whose first element is the feed. The feed's author name and link href
     * are expected under the keys authorname and linkhref.
     */
    private static void assertFeed(Object result) {
        ContentValues feed = (ContentValues) ((List<?>) result).get(0);
        assertEquals("atom.feed", feed.getAsString("resourceName"));
        assertEquals("urn:feed:alerts", feed.getAsString("identifier"));
        assertEquals("Alertes", feed.getAsString("title"));
        assertEquals("Centre de supervision", feed.getAsString("authorname"));
        assertEquals("http://127.0.0.1/alerts", feed.getAsString("linkhref"));
    }

    @Test
    public void fileFeedIsMergedIntoContentValues() throws Exception {
        assertFeed(new DefaultPipeline(RuntimeEnvironment.getApplication()).execute(FILE_FEED, new HashMap<String, Object>()));
    }

    @Test
    public void assetFeedIsMergedIntoContentValues() throws Exception {
        assertFeed(new DefaultPipeline(RuntimeEnvironment.getApplication()).execute(Uri.parse("asset://feeds/news.rss"), new HashMap<String, Object>()));
    }

    @Test
    public void entriesKeepTheirText() throws Exception {
        Pipeline pipeline = new DefaultPipeline(RuntimeEnvironment.getApplication());
        Object data = FILE_FEED;
        // The stages run in the order fetcher, parser, decoder, mapper, each taking the previous
        // output. Stopping before the merge leaves MappedResource objects rather than
        // ContentValues.
        for (String tag : new String[]{DefaultPipeline.FETCHER_TAG, DefaultPipeline.PARSER_TAG, DefaultPipeline.DECODER_TAG, DefaultPipeline.MAPPER_TAG}) {
            data = pipeline.getStage(tag).process(data, new HashMap<String, Object>());
        }
        MappedResource feed = (MappedResource) ((List<?>) data).get(0);
        List<?> entries = (List<?>) feed.getRelations().get("entries");
        ContentValues first = ((MappedResource) entries.get(0)).getFields();
        assertEquals("Maintenance", first.getAsString("title"));
        // The entry's content must keep its line break and its accented characters.
        assertEquals("Service interrompu\nde 2h à 3h.", first.getAsString("content"));
        assertEquals("text", first.getAsString("contentType"));
        assertEquals("http://127.0.0.1/alerts/1", first.getAsString("linkalternate"));
        assertEquals(Long.valueOf(1796115600000L), first.getAsLong("updatedDate"));
        // The second entry's identifier is read from its keys rather than its fields, so the
        // mapper keeps the identifying values apart from the rest.
        assertEquals("urn:entry:2", ((MappedResource) entries.get(1)).getKeys().getAsString("identifier"));
        assertEquals(Long.valueOf(1796205600000L), ((MappedResource) entries.get(1)).getFields().getAsLong("updatedDate"));
    }
}
