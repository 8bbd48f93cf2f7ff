/*
 * Unit tests of JacksonMapper over the org.codehaus Jackson API. createNode parses JSON into a
 * tree, and fromJson reads a named field of that tree into a class or TypeReference, or reads a
 * whole string into a class. They cover a reader module answer with an unknown field, absent
 * fields, round trips of objects without setters, and update entries and notifications whose
 * subtype is chosen by their type field.
 */
package com.qualeto.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class JacksonMapperTest {
    private final JacksonMapper mapper = new JacksonMapper(false);

    private static String json(String singleQuoted) {
        // Lets JSON be written in Java strings without escapes. No text value may contain an
        // apostrophe, since it would become a quote.
        return singleQuoted.replace('\'', '"');
    }

    /**
     * The first entry sets every field plus addedLater, which no class reads, so parsing must
     * tolerate an unknown property. The second sets only a few, leaving the rest at their
     * defaults.
     */
    private static final String READER_ITEMS_ANSWER = json("{'readerModule': {'nextPageMark': 1700,"
            + " 'itemEntries': ["
            + "  {'item': {'id': 'i1', 'metadata': 'Three pictures', 'creationTime': 1000},"
            + "   'websiteName': 'Site A', 'displayTime': 2000, 'numUsersLikeIt': 3,"
            + "   'numUsersWithoutNameLikeIt': 2, 'numUsersCommentIt': 4, 'numWeiboCommentIt': 1,"
            + "   'likedByLoginUser': true, 'reason': 'Popular', 'obBigImageIds': ['a', 'b', 'c'],"
            + "   'addedLater': 'ignored'},"
            + "  {'item': {'id': 'i2', 'metadata': 'One picture'}, 'websiteName': 'Site B',"
            + "   'obBigImageIds': ['d']}]},"
            + " 'responseCode': 200}");

    @Test
    public void readsReaderModuleAnswer() throws Exception {
        JsonNode root = mapper.createNode(READER_ITEMS_ANSWER);
        // The field name makes fromJson read only the readerModule subtree.
        MobileReaderModule result = mapper.fromJson(root, new TypeReference<MobileReaderModule>() {}, "readerModule");

        MobileReaderModule module = new MobileReaderModule();
        // update copies the parsed module into a fresh one; the assertions below check what it
        // carried over.
        module.update(result);

        assertEquals(2, module.getItemEntries().size());
        MobileReaderItemEntry first = module.getItemEntries().get(0);
        assertEquals("i1", first.getItem().getId());
        assertEquals("Three pictures", first.getItem().getMetadata());
        assertEquals("Site A", first.getWebsiteName());
        assertEquals(2000L, first.getDisplayTime().getTime());
        // Named and unnamed likes add up to 3 + 2 = 5, and site and Weibo comments to 4 + 1 = 5.
        assertEquals(5L, first.getNumUsersLikeIt() + first.getNumUsersWithoutNameLikeIt());
        assertEquals(5L, first.getNumUsersCommentIt() + first.getNumWeiboCommentIt());
        assertTrue(first.isLikedByLoginUser());
        assertEquals("Popular", first.getReason());
        assertEquals(Arrays.asList("a", "b", "c"), first.getObBigImageIds());
        assertNull(module.getItemEntries().get(1).getReason());
        // A next page mark of 1700 means there is a next page.
        assertEquals(1700L, module.getNextPageMark());
        assertTrue(module.hasNext());
        // The three-image entry maps to view type 1 and the one-image entry to type 0.
        assertEquals(Integer.valueOf(1), module.getViewPositionToType().get(0));
        assertEquals(Integer.valueOf(0), module.getViewPositionToType().get(1));

        // append keeps duplicates: the same two entries again give four, and position 2, the
        // second copy of i1, maps to type 1 like position 0. Appending a mark of -1 ends paging.
        module.append(new MobileReaderModule(new ArrayList<MobileReaderItemEntry>(result.getItemEntries()), -1L));
        assertEquals(4, module.getItemEntries().size());
        assertEquals(Integer.valueOf(1), module.getViewPositionToType().get(2));
        assertFalse(module.hasNext());
    }

    @Test
    public void missingFieldIsNull() throws Exception {
        JsonNode root = mapper.createNode(READER_ITEMS_ANSWER);
        // An absent field gives null rather than an error, whether the target is a class or a
        // TypeReference.
        assertNull(mapper.fromJson(root, Long.class, "maxActionTimeInMs"));
        assertNull(mapper.fromJson(root, new TypeReference<List<MobileUpdateEntry>>() {}, "updateEntries"));
        assertEquals(Integer.valueOf(200), mapper.fromJson(root, Integer.class, "responseCode"));
    }

    @Test
    public void privateFieldsWithoutSettersRoundTrip() throws Exception {
        MobileItemContent content = new MobileItemContent("<p>Body</p>", Arrays.asList("http://img/1"),
                Arrays.asList("id1"));
        // The content is built by its constructor, so toJson then fromJson must restore its
        // private fields without setters.
        MobileItemContent read = mapper.fromJson(mapper.toJson(content), MobileItemContent.class);
        assertEquals("<p>Body</p>", read.getItemContent());
        assertEquals(Arrays.asList("http://img/1"), read.getBigImageThumbnailUrls());
        assertEquals(Arrays.asList("id1"), read.getBigImageIds());

        JsonNode root = mapper.createNode(READER_ITEMS_ANSWER);
        MobileReaderModule module = mapper.fromJson(root, MobileReaderModule.class, "readerModule");
        // A module read from a server answer survives being written and read back, as a cached
        // copy would.
        MobileReaderModule cached = mapper.fromJson(mapper.toJson(module), MobileReaderModule.class);
        assertEquals("Site A", cached.getItemEntries().get(0).getWebsiteName());
        assertEquals(1700L, cached.getNextPageMark());
    }

    @Test
    public void entriesComeBackAsTheirSubtypes() throws Exception {
        // Entries carry a type field: ITEM_LIKE, COMMENT and COMMENT_LIKE for updates, and COMMENT
        // and FOLLOW for notifications.
        JsonNode root = mapper.createNode(json("{'maxActionTimeInMs': 900, 'updateEntries': ["
                + " {'type': 'ITEM_LIKE', 'actionUser': {'name': 'ann'}, 'actionTime': 1000,"
                + "  'itemEntry': {'item': {'id': 'i1'}, 'numUsersLikeIt': 7}},"
                + " {'type': 'COMMENT', 'actionTime': 990, 'item': {'id': 'i2'},"
                + "  'commentDetail': {'comment': {'id': 'c1', 'content': 'Nice'}, 'likeCount': 2}},"
                + " {'type': 'COMMENT_LIKE', 'actionTime': 980, 'item': {'id': 'i3'},"
                + "  'commentDetail': {'comment': {'id': 'c2'}, 'likedByLogin': true}}],"
                + " 'notificationInfos': ["
                + " {'type': 'COMMENT', 'eventUser': {'screenName': 'Bob'}, 'time': 5, 'item': {'id': 'i4'}},"
                + " {'type': 'FOLLOW', 'eventUser': {'screenName': 'Cy'}, 'time': 6}]}"));

        LinkedList<MobileUpdateEntry> entries = mapper.fromJson(root,
                new TypeReference<LinkedList<MobileUpdateEntry>>() {}, "updateEntries");
        MobileItemLikeUpdateEntry like = (MobileItemLikeUpdateEntry) entries.get(0);
        assertEquals("ann", like.getActionUser().getName());
        assertEquals(7L, like.getItemEntry().getNumUsersLikeIt());
        // This entry's JSON has no top-level item, yet getItem gives i1, the item inside its
        // itemEntry.
        assertEquals("i1", like.getItem().getId());
        MobileCommentUpdateEntry comment = (MobileCommentUpdateEntry) entries.get(1);
        assertEquals("Nice", comment.getCommentDetail().getComment().getContent());
        // A reply detail absent from the JSON reads as null.
        assertNull(comment.getRepliedCommentDetail());
        MobileCommentLikeUpdateEntry commentLike = (MobileCommentLikeUpdateEntry) entries.get(2);
        assertTrue(commentLike.getCommentDetail().isLikedByLogin());
        assertEquals("i3", commentLike.getItem().getId());

        List<MobileNotification> notifications = mapper.fromJson(root,
                new TypeReference<ArrayList<MobileNotification>>() {}, "notificationInfos");
        MobileArticleNotification article = (MobileArticleNotification) notifications.get(0);
        assertEquals(MobileNotification.MobileNotificationType.COMMENT, article.getType());
        assertEquals("i4", article.getItem().getId());
        // A FOLLOW notification comes back as a plain notification, not an article one.
        assertFalse(notifications.get(1) instanceof MobileArticleNotification);
        assertEquals(MobileNotification.MobileNotificationType.FOLLOW, notifications.get(1).getType());

        // Writes the entries as an array and reads them back; restored[1] is still the comment
        // subtype, so toJson writes the type information too.
        String stored = mapper.toJson(new ArrayList<MobileUpdateEntry>(entries).toArray(new MobileUpdateEntry[0]));
        MobileUpdateEntry[] restored = mapper.fromJson(stored, MobileUpdateEntry[].class);
        assertTrue(restored[1] instanceof MobileCommentUpdateEntry);
    }
}
