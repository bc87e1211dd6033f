/*
 * Runs a step-selected batch of JavaScript in the owner's WebView as a delayed task.
 * PlayerWebViewClient.onPageFinished creates three instances with steps 0, 1 and 2 and posts them
 * on the view at 500, 2000 and 5000 ms, so run executes on the UI thread well after the page has
 * loaded. Step 0 changes touch, scrolling and video behaviour and then adds the menu-hiding
 * stylesheet and timer. Every other step only adds the menu-hiding stylesheet and timer again. The
 * scripts reach the page only through client.owner.webView, so that WebView must still exist when
 * a task fires.
 */
package app.vod.ui;

/**
 * Both fields are final and set once, so an instance runs the same branch each time it is posted.
 */
public final class DelayedScript implements Runnable {
    /**
     * Selects the arm of the switch in run. 0 is the only value with its own scripts; 1, 2 and any
     * other value, including negatives, inject the same menu-hiding script.
     */
    public final int step;
    /**
     * Used only to reach owner.webView; no other member of the client is touched.
     */
    public final PlayerWebViewClient client;

    /**
     * Creates a DelayedScript task for the given WebView client and strategy step.
     *
     * @param client the PlayerWebViewClient whose WebView will execute the injected script
     * @param step   identifies which scripts to run; step 0 injects the pull-to-refresh, fullscreen and
     *               menu-hiding scripts, while any other value injects only the menu-hiding script
     */
    public DelayedScript(PlayerWebViewClient client, int step) {
        this.step = step;
        this.client = client;
    }

    @Override
    public final void run() {
        // There are three arms but only two behaviours, because case 1 and default inject
        // identical text. Each arm ends in return, so no arm falls through into the next.
        switch (this.step) {
            // Case 0 makes three evaluateJavascript calls in a fixed order: overscroll
            // suppression, then video and long-press handling, then the menu-hiding stylesheet.
            // The second script sets controls on every existing video and cancels its contextmenu,
            // selectstart and dragstart events. It also attaches a one-shot touchend check to
            // touches on video or player-like elements, which cancels the touchend when the touch
            // lasted more than 500 ms. For example, a 700 ms press is cancelled, while a 150 ms
            // tap passes. A MutationObserver on document.body then applies the same three event
            // cancels to videos added later, but does not set controls on them.
            case 0:
                // Sets overscroll-behavior none and touch-action manipulation on body and html. It
                // then adds touchstart and touchmove listeners with passive false, which is needed
                // for preventDefault to take effect; they cancel the default gesture only when
                // window.scrollY is 0 and at least one touch exists. For example, a drag at the
                // top (scrollY 0, one touch) is cancelled, while at scrollY 120 the listener does
                // nothing. Setting overflow hidden on both elements afterwards blocks page
                // scrolling anyway. The null callback discards the result, and errors are only
                // logged inside the page.
                this.client.owner.webView.evaluateJavascript("javascript:(function() {" +
                        "    try {" +
                        "        console.log('禁用下拉刷新功能...');" +
                        "        " +
                        "        /* 禁用触摸滚动和下拉刷新 */" +
                        "        document.body.style.overscrollBehavior = 'none';" +
                        "        document.body.style.touchAction = 'manipulation';" +
                        "        document.documentElement.style.overscrollBehavior = 'none';" +
                        "        document.documentElement.style.touchAction = 'manipulation';" +
                        "        " +
                        "        /* 阻止默认的触摸事件 */" +
                        "        var preventPullToRefresh = function(e) {" +
                        "            try {" +
                        "                if (window.scrollY === 0 && e.touches && e.touches.length > 0) {" +
                        "                    e.preventDefault();" +
                        "                }" +
                        "            } catch(err) {" +
                        "                console.log('preventPullToRefresh error:', err);" +
                        "            }" +
                        "        };" +
                        "        " +
                        "        try {" +
                        "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false });" +
                        "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false });" +
                        "        } catch(err) {" +
                        "            console.log('addEventListener error:', err);" +
                        "        }" +
                        "        " +
                        "        /* 禁用页面滚动（全屏视频模式） */" +
                        "        document.body.style.overflow = 'hidden';" +
                        "        document.documentElement.style.overflow = 'hidden';" +
                        "        " +
                        "        console.log('下拉刷新功能已禁用');" +
                        "    } catch(e) {" +
                        "        console.error('禁用下拉刷新失败: ', e);" +
                        "    }" +
                        "})()", null);

                // 全屏体验优化
                this.client.owner.webView.evaluateJavascript("javascript:(function() {" +
                        "    try {" +
                        "        console.log('优化全屏体验...');" +
                        "        " +
                        "        /* 确保视频可以进入全屏 */" +
                        "        var videos = document.querySelectorAll('video');" +
                        "        videos.forEach(function(video) {" +
                        "            video.setAttribute('webkit-playsinline', 'false');" +
                        "            video.setAttribute('playsinline', 'false');" +
                        "            video.controls = true;" +
                        "            " +
                        "            /* 禁用视频右键菜单和长按菜单 */" +
                        "            video.oncontextmenu = function(e) {" +
                        "                e.preventDefault();" +
                        "                return false;" +
                        "            };" +
                        "            " +
                        "            /* 禁用选择文本 */" +
                        "            video.onselectstart = function(e) {" +
                        "                e.preventDefault();" +
                        "                return false;" +
                        "            };" +
                        "            " +
                        "            /* 禁用拖拽 */" +
                        "            video.ondragstart = function(e) {" +
                        "                e.preventDefault();" +
                        "                return false;" +
                        "            };" +
                        "        });" +
                        "        " +
                        "        /* 全局禁用上下文菜单（针对视频区域） */" +
                        "        document.addEventListener('contextmenu', function(e) {" +
                        "            /* 禁用所有上下文菜单 */" +
                        "            e.preventDefault();" +
                        "            e.stopPropagation();" +
                        "            return false;" +
                        "        }, true);" +
                        "        " +
                        "        /* 禁用触摸事件（防止长按菜单） */" +
                        "        document.addEventListener('touchstart', function(e) {" +
                        "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
                        "                e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
                        "                e.target.closest('[class*=\"player\"]')) {" +
                        "                /* 允许单击，但阻止长按 */" +
                        "                var touchStartTime = Date.now();" +
                        "                var touchHandler = function(te) {" +
                        "                    var touchDuration = Date.now() - touchStartTime;" +
                        "                    if (touchDuration > 500) { /* 长按超过500ms */" +
                        "                        te.preventDefault();" +
                        "                        te.stopPropagation();" +
                        "                        return false;" +
                        "                    }" +
                        "                };" +
                        "                document.addEventListener('touchend', touchHandler, { once: true });" +
                        "            }" +
                        "        }, true);" +
                        "        " +
                        "        /* 监听新添加的视频元素 */" +
                        "        var observer = new MutationObserver(function(mutations) {" +
                        "            mutations.forEach(function(mutation) {" +
                        "                if (mutation.type === 'childList') {" +
                        "                    mutation.addedNodes.forEach(function(node) {" +
                        "                        if (node.nodeType === 1) {" +
                        "                            if (node.tagName === 'VIDEO') {" +
                        "                                /* 为新视频元素禁用上下文菜单 */" +
                        "                                node.oncontextmenu = function(e) {" +
                        "                                    e.preventDefault();" +
                        "                                    return false;" +
                        "                                };" +
                        "                                node.onselectstart = function(e) {" +
                        "                                    e.preventDefault();" +
                        "                                    return false;" +
                        "                                };" +
                        "                                node.ondragstart = function(e) {" +
                        "                                    e.preventDefault();" +
                        "                                    return false;" +
                        "                                };" +
                        "                            } else if (node.querySelector && node.querySelector('video')) {" +
                        "                                /* 为包含视频的新元素处理 */" +
                        "                                var newVideos = node.querySelectorAll('video');" +
                        "                                newVideos.forEach(function(video) {" +
                        "                                    video.oncontextmenu = function(e) {" +
                        "                                        e.preventDefault();" +
                        "                                        return false;" +
                        "                                    };" +
                        "                                    video.onselectstart = function(e) {" +
                        "                                        e.preventDefault();" +
                        "                                        return false;" +
                        "                                    };" +
                        "                                    video.ondragstart = function(e) {" +
                        "                                        e.preventDefault();" +
                        "                                        return false;" +
                        "                                    };" +
                        "                                });" +
                        "                            }" +
                        "                        }" +
                        "                    });" +
                        "                }" +
                        "            });" +
                        "        });" +
                        "        " +
                        "        observer.observe(document.body, {" +
                        "            childList: true," +
                        "            subtree: true" +
                        "        });" +
                        "        " +
                        "        console.log('全屏体验优化完成');" +
                        "    } catch(e) {" +
                        "        console.error('全屏体验优化失败: ', e);" +
                        "    }" +
                        "})()", null);
                // Adds a style element that hides the context and settings menus of several player
                // libraries and disables text selection on player elements. It then starts a
                // setInterval every 100 ms that forces matching elements to display none, hidden,
                // opacity 0 and no pointer events. Each run appends another style element and
                // starts another interval. Once onPageFinished and all three delayed steps have
                // run, one page carries four of each.
                this.client.owner.webView.evaluateJavascript("javascript:(function() {" +
                        "    try {" +
                        "        console.log('隐藏视频播放器菜单...');" +
                        "        " +
                        "        /* 添加CSS样式隐藏各种播放器菜单 */" +
                        "        var style = document.createElement('style');" +
                        "        style.innerHTML = '" +
                        "            /* 隐藏DPlayer菜单 */" +
                        "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                        "            /* 隐藏Video.js菜单 */" +
                        "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                        "            /* 隐藏Plyr菜单 */" +
                        "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                        "            /* 隐藏通用上下文菜单 */" +
                        "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                        "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                        "            [class*=\"right-click\"] { display: none !important; }" +
                        "            /* 隐藏播放器设置菜单 */" +
                        "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                        "            /* 禁用用户选择 */" +
                        "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                        "                -webkit-user-select: none !important;" +
                        "                -moz-user-select: none !important;" +
                        "                -ms-user-select: none !important;" +
                        "                user-select: none !important;" +
                        "                -webkit-touch-callout: none !important;" +
                        "            }" +
                        "        ';" +
                        "        document.head.appendChild(style);" +
                        "        " +
                        "        /* 定期检查并隐藏菜单 */" +
                        "        setInterval(function() {" +
                        "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                        "            menus.forEach(function(menu) {" +
                        "                menu.style.display = 'none';" +
                        "                menu.style.visibility = 'hidden';" +
                        "                menu.style.opacity = '0';" +
                        "                menu.style.pointerEvents = 'none';" +
                        "            });" +
                        "        }, 100);" +
                        "        " +
                        "        console.log('视频播放器菜单隐藏完成');" +
                        "    } catch(e) {" +
                        "        console.error('隐藏视频播放器菜单失败: ', e);" +
                        "    }" +
                        "})()", null);
                // Without this return, case 0 would continue into case 1 and inject the menu
                // script a second time.
                return;
            // Reached from the task posted at 2000 ms.
            case 1:
                // The text matches the third script of case 0, the default arm and the first
                // script in PlayerWebViewClient.onPageFinished, character for character. A change
                // to one copy must be made to every copy, or the steps will behave differently.
                this.client.owner.webView.evaluateJavascript("javascript:(function() {" +
                        "    try {" +
                        "        console.log('隐藏视频播放器菜单...');" +
                        "        " +
                        "        /* 添加CSS样式隐藏各种播放器菜单 */" +
                        "        var style = document.createElement('style');" +
                        "        style.innerHTML = '" +
                        "            /* 隐藏DPlayer菜单 */" +
                        "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                        "            /* 隐藏Video.js菜单 */" +
                        "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                        "            /* 隐藏Plyr菜单 */" +
                        "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                        "            /* 隐藏通用上下文菜单 */" +
                        "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                        "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                        "            [class*=\"right-click\"] { display: none !important; }" +
                        "            /* 隐藏播放器设置菜单 */" +
                        "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                        "            /* 禁用用户选择 */" +
                        "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                        "                -webkit-user-select: none !important;" +
                        "                -moz-user-select: none !important;" +
                        "                -ms-user-select: none !important;" +
                        "                user-select: none !important;" +
                        "                -webkit-touch-callout: none !important;" +
                        "            }" +
                        "        ';" +
                        "        document.head.appendChild(style);" +
                        "        " +
                        "        /* 定期检查并隐藏菜单 */" +
                        "        setInterval(function() {" +
                        "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                        "            menus.forEach(function(menu) {" +
                        "                menu.style.display = 'none';" +
                        "                menu.style.visibility = 'hidden';" +
                        "                menu.style.opacity = '0';" +
                        "                menu.style.pointerEvents = 'none';" +
                        "            });" +
                        "        }, 100);" +
                        "        " +
                        "        console.log('视频播放器菜单隐藏完成');" +
                        "    } catch(e) {" +
                        "        console.error('隐藏视频播放器菜单失败: ', e);" +
                        "    }" +
                        "})()", null);
                return;
            // Handles step 2, posted at 5000 ms, and any step value other than 0 or 1.
            default:
                // Adds one more stylesheet and 100 ms timer; their effect adds to what the earlier
                // steps installed rather than replacing it.
                this.client.owner.webView.evaluateJavascript("javascript:(function() {" +
                        "    try {" +
                        "        console.log('隐藏视频播放器菜单...');" +
                        "        " +
                        "        /* 添加CSS样式隐藏各种播放器菜单 */" +
                        "        var style = document.createElement('style');" +
                        "        style.innerHTML = '" +
                        "            /* 隐藏DPlayer菜单 */" +
                        "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                        "            /* 隐藏Video.js菜单 */" +
                        "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                        "            /* 隐藏Plyr菜单 */" +
                        "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                        "            /* 隐藏通用上下文菜单 */" +
                        "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                        "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                        "            [class*=\"right-click\"] { display: none !important; }" +
                        "            /* 隐藏播放器设置菜单 */" +
                        "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                        "            /* 禁用用户选择 */" +
                        "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                        "                -webkit-user-select: none !important;" +
                        "                -moz-user-select: none !important;" +
                        "                -ms-user-select: none !important;" +
                        "                user-select: none !important;" +
                        "                -webkit-touch-callout: none !important;" +
                        "            }" +
                        "        ';" +
                        "        document.head.appendChild(style);" +
                        "        " +
                        "        /* 定期检查并隐藏菜单 */" +
                        "        setInterval(function() {" +
                        "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                        "            menus.forEach(function(menu) {" +
                        "                menu.style.display = 'none';" +
                        "                menu.style.visibility = 'hidden';" +
                        "                menu.style.opacity = '0';" +
                        "                menu.style.pointerEvents = 'none';" +
                        "            });" +
                        "        }, 100);" +
                        "        " +
                        "        console.log('视频播放器菜单隐藏完成');" +
                        "    } catch(e) {" +
                        "        console.error('隐藏视频播放器菜单失败: ', e);" +
                        "    }" +
                        "})()", null);
                return;
        }
    }
}
