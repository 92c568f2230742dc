package org.sybelix.shelfserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.TestSupport;
import org.sybelix.shelfserver.model.InstantBook;

/**
 * The InstantBooks folder kept by UrlFileManager.
 */
public class UrlFileManagerTest {

    private static File s_books;
    private static HttpServer s_web;
    private static String s_page;

    @BeforeClass
    public static void setUp() throws Exception {
        s_books = new File(TestSupport.configure(), UrlFileManager.INSTANTBOOK_ROOT_NAME);
        s_web = TestSupport.serve(Map.of("/p.html",
                "<html><head><title>Local Page</title></head><body>x</body></html>".getBytes(StandardCharsets.UTF_8)));
        s_page = "http://127.0.0.1:" + s_web.getAddress().getPort() + "/p.html";
    }

    @AfterClass
    public static void tearDown() {
        s_web.stop(0);
    }

    @Test
    public void listAddAndRemoveBooks() throws Exception {
        UrlFileManager m = UrlFileManager.getInstance();
        m.createInstantBook("First", "http://127.0.0.1/1");
        List<InstantBook> list = m.getBookList();
        assertEquals(1, list.size());
        assertEquals("First", list.get(0).getTitle());
        assertEquals("http://127.0.0.1/1", list.get(0).getUrl());

        InstantBook second = new InstantBook(null, "http://127.0.0.1/2", "Second");
        m.addInstantBook(second);
        m.addInstantBook(second);
        assertTrue(new File(s_books, "Second_1.url").exists());
        assertEquals(3, list.size());

        m.removeInstantBook(second);
        assertEquals(1, list.size());
        assertFalse(new File(s_books, "Second.url").exists());
        assertFalse(new File(s_books, "Second_1.url").exists());

        m.removeInstantBooks(new int[] {0});
        assertTrue(list.isEmpty());
        assertEquals(0, s_books.list().length);
    }

    @Test
    public void blankNameTakesThePageTitle() throws Exception {
        InstantBook b = UrlFileManager.getInstance().createInstantBook("", s_page);
        assertEquals("Local Page", b.getTitle());
        assertEquals("LocalPage.url", b.getBookFile().getName());
        String text = new String(Files.readAllBytes(b.getBookFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Title=Local Page\r\n"));
        assertTrue(b.getBookFile().delete());
    }
}
