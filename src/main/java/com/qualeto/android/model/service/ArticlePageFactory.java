/*
 * Pools inflated article pages for reuse. get hands out the newest page unless a parent already
 * holds it, reset destroys every detached page while keeping at least one ready, and destroy
 * releases them all. Each new page is given the image loader's current skin mode.
 */
package com.qualeto.android.model.service;

import android.content.Context;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.ArticlePage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ArticlePageFactory {

    private Context context;
    
    private ImageLoader imageLoader;
    
    private LinkedList<ArticlePage> pages;
    
    public ArticlePageFactory(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        pages = new LinkedList<ArticlePage>();
    }
    
    public ArticlePage get() {
        ArticlePage page;
        try {
            // getLast throws NoSuchElementException on an empty pool, and the catch below turns
            // that into a fresh page.
            page = pages.getLast();
            // A page that has a parent is in use, so a new one is inflated and becomes the newest.
            if (page.getParent() != null) {
                page = prepare();
            }
        } catch (NoSuchElementException e) {
            page = prepare();
        }
        return page;
    }
    
    public void reset() {
        // Walks backwards so that removing index i does not shift pages not yet visited.
        for (int i = pages.size() - 1; i >= 0; --i) {
            ArticlePage page = pages.get(i);
            if (page.getParent() == null) {
                page.destroy();
                pages.remove(i);
            }
        }
        // Keeps one detached page ready after a reset that destroyed them all.
        if (pages.isEmpty()) {
            prepare();
        }
    }
    
    public void destroy() {
        for (ArticlePage page : pages) {
            page.destroy();
        }
        pages.clear();
    }
    
    public ArticlePage prepare() {
        ArticlePage page = (ArticlePage) View.inflate(context, R.layout.article_page, null);
        page.updateSkins(imageLoader.skinMode());
        pages.add(page);
        return page;
    }
}
