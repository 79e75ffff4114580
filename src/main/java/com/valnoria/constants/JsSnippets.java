/*
 * Holds JavaScript and CSS as constant strings, plus two builders, for a host app to run inside
 * loaded web pages. The script constants and the builders' non-empty results begin with the
 * javascript: scheme, so the host can load them as URLs. The extraction scripts collect video
 * addresses into an object of the form {"videos":[...]}, stringify it and hand it to
 * window.via.getDownloadData, so the host must expose a bridge named via before loading them. The
 * hiding scripts set display to none and leave pages otherwise alone. injectCss wraps a style
 * sheet in a script, and hideElementsScript turns a comma-separated selector list into removal
 * code that depends on the running Android version; apart from that version check, the members
 * read and write no shared state.
 */
package com.valnoria.constants;

import android.os.Build;

/**
 * JavaScript snippets for inject
 */
public class JsSnippets {

    // Rebuilds listing, tag and video pages: moves the menu and tags into the content and strips clutter
    public static final String refinePageScript = "javascript: "
            + "function stringDecode(str){if(str.length===0){return\"\"}var s=str.replace(/\\\\(.)/g,\"$1\");return s}"
            + "function removeNodeById(nodeId){var node=document.getElementById(nodeId);if(node!==null&&node.parentNode){node.parentNode.removeChild(node)}}"
            + "function removeNodesByClassName(className,root=null){if(root===null){root=document}while(root.getElementsByClassName(className).length>0){root.getElementsByClassName(className)[0].parentNode.removeChild(root.getElementsByClassName(className)[0])}}"
            + "function getMenuItems(){var menuItems=[];if(document.getElementById(\"mobile-menu\")){var menuHtml=document.getElementById(\"mobile-menu\").innerHTML;var liList=menuHtml.match(/<li>[^\\n]+?<\\/li>/ig);for(var i=0;i<liList.length;i++){var item=liList[i].match(/href\\s*=\\s*\"(.*)\"[^>]*>(.*)<\\/a>/i);menuItems.push({\"url\":item[1],\"name\":item[2],})}}return menuItems}"
            + "function getTagsItems(){if(document.getElementsByClassName(\"infobar-list no-spacing\").length>0){var tagsSourceArray=document.getElementsByClassName(\"infobar-list no-spacing\")[0].innerHTML.match(/<li>[^\\n]+?<\\/li>/ig);var tagsItems=[];for(var i=0;i<tagsSourceArray.length;i++){var item=tagsSourceArray[i].match(/href\\s*=\\s*\"(.*)\"[^>]*>(.*)<\\/a>/i);if(item!==null){tagsItems.push({\"url\":item[1],\"name\":item[2],})}else{tagsItems.push({\"url\":\"/tags\",\"name\":\"All\",})}}return tagsItems}else{return null}}"
            + "function getCategories(){if(document.getElementsByClassName(\"dropdown-categories\").length>0){var categoriesHtml=document.getElementsByClassName(\"dropdown-categories\")[0].innerHTML;var json=categoriesHtml.match(/xv\\.cats\\.write\\(([\\s\\S]+}]),/i)[1];json=stringDecode(json);var categories=JSON.parse(json);return categories}else{return[]}}"
            + "function getCategoriesFromSelectOptions(){if(document.getElementsByClassName(\"dropdown-categories\").length>0){var categoriesHtml=document.getElementsByClassName(\"dropdown-categories\")[0].innerHTML;var pornStarsHtmlList=categoriesHtml.match(/<option value=\\\"\\S+\">\\S[A-Za-z0-9_\\s]*\\([0-9]+\\)<\\/option>/ig);var starsListReturn=[];for(var i=0;i<pornStarsHtmlList.length;i++){try{var infoList=pornStarsHtmlList[i].match(/<option\\svalue=\"(\\/[a-zA-Z0-9-_\\/]+)\">([a-zA-Z0-9\\s]+\\([0-9]+\\))/i);starsListReturn.push({\"url\":infoList[1],\"label\":infoList[2],})}catch(e){console.log(\"exception: \"+i)}}return starsListReturn}else{return[]}}"
            + "function getVideoPlayerSrc(){var video=document.getElementsByTagName(\"video\")[0];if(video){return video.src}}"
            + "function getVideoPlayerPreview(){var poster=document.getElementsByClassName(\"video-pic\")[0];if(poster&&poster.childNodes.length>0){return poster.childNodes[0].src}}"
            + "function getMenuTitle(){var menu=document.getElementsByClassName(\"infobar-title\")[0];if(menu){return menu.innerHTML}else{var infobar=document.getElementsByClassName(\"infobar\")[0];if(infobar&&infobar.childNodes.length>5){return infobar.childNodes[5].innerHTML}else{return''}}}"
            + "function insertTitleBefore(title,node){if(title===null){return}var div=document.createElement(\"div\");div.style.height=\"28px\";div.style.borderLeft=\"4px #ff0000 solid\";div.style.margin=\"10px\";div.style.paddingLeft=\"10px\";div.style.color=\"#000000\";div.style.fontSize=\"18px\";div.style.lineHeight=\"28px\";div.innerHTML=title;if(node&&node.parentNode){node.parentNode.insertBefore(div,node)}}"
            + "function insertMenuBefore(node,menuItems){var div=document.createElement(\"div\");div.className=\"menu\";var ul=document.createElement(\"ul\");for(var i=0;i<menuItems.length;i++){var li=document.createElement(\"li\");var a=document.createElement(\"a\");a.appendChild(document.createTextNode(menuItems[i].name));a.setAttribute(\"href\",menuItems[i].url);li.appendChild(a);ul.appendChild(li)}div.appendChild(ul);if(node&&node.parentNode){node.parentNode.insertBefore(div,node)}}"
            + "function insertTagsPaginationBeforeNode(node,tagItems){var div=document.createElement(\"div\");div.className=\"pagination\";var ul=document.createElement(\"ul\");ul.style=\"border: 1px solid rgb(221, 221, 221); padding: 5px\";for(var i=0;i<tagItems.length;i++){var li=document.createElement(\"li\");var a=document.createElement(\"a\");a.appendChild(document.createTextNode(tagItems[i].name));a.setAttribute(\"href\",tagItems[i].url);li.appendChild(a);ul.appendChild(li)}div.appendChild(ul);if(node&&node.parentNode){node.parentNode.insertBefore(div,node)}}"
            + "function insertTagsBefore(node,categoryItems){var div=document.createElement(\"div\");div.className=\"tags\";div.id=\"barq-tags\";var colors=[\"#333\",\"#f66\",\"#ccc\"];var ul=document.createElement(\"ul\");for(var i=0;i<categoryItems.length;i++){var li=document.createElement(\"li\");var a=document.createElement(\"a\");a.appendChild(document.createTextNode(categoryItems[i].label));a.setAttribute(\"href\",categoryItems[i].url);a.style.color=colors[i%3];li.appendChild(a);ul.appendChild(li)}div.appendChild(ul);if(node&&node.parentNode){node.parentNode.insertBefore(div,node)}var more=document.createElement(\"div\");more.innerHTML=\"More...\";more.className=\"tags-more\";more.onclick=function(){if(document.getElementById('barq-tags').offsetHeight>115){more.innerHTML=\"More...\";document.getElementById('barq-tags').style.height='115px'}else{more.innerHTML=\"Less...\";document.getElementById('barq-tags').style.height='100%'}};if(node&&node.parentNode){node.parentNode.insertBefore(more,node)}}"
            + "function refineLogoBar(){var topbar=document.getElementsByClassName(\"topbar\")[0];document.getElementById(\"header\").style.height=\"48px\";removeNodeById(\"header-mobile-menu-toggle\");removeNodesByClassName(\"slogan\",topbar);topbar.style.background=\"url() #000000\";var logo=topbar.getElementsByClassName(\"logo-xnxx\")[0];logo.style.textAlign=\"left\";logo.style.marginTop=\"5px\";document.getElementById(\"header-mobile-search-toggle\").style.backgroundColor=\"transparent\"}"
            + "function refineHeader(){var contentNode=document.getElementById(\"content-thumbs\");removeNodeById(\"site-nav\");removeNodeById(\"x-messages\");removeNodeById(\"side-categories\");removeNodeById(\"content-ad-side\");removeNodesByClassName(\"infobar\",contentNode);removeNodesByClassName(\"dropdown-categories\",contentNode);removeNodeById(\"listing-settings\");removeNodeById(\"filter-tags-input\");removeNodeById(\"search-page-filters-block\");if(contentNode){for(var i=0;i<contentNode.childNodes.length;i++){var node=contentNode.childNodes[i];if(node.nodeType===1&&node.childNodes.length>0){if(node.childNodes[0].nodeType===1&&node.childNodes[0].getAttribute(\"rel\")){node.parentNode.removeChild(node)}}}}}"
            + "function refinePagination(){var contentNode=document.getElementById(\"content-thumbs\");var ulNodes=contentNode.getElementsByClassName(\"pagination \");for(var i=0;i<ulNodes.length;i++){var ulNode=ulNodes[i].getElementsByTagName(\"ul\")[0];ulNode.style.border=\"1px solid #dddddd\";ulNode.style.padding=\"5px\"}}"
            + "function refineContent(menuTitle,menuItems,categoryItems){var contentNode=document.getElementById(\"content\");contentNode.style.backgroundColor=\"#fff\";var paginations=contentNode.getElementsByClassName(\"pagination\");insertMenuBefore(paginations[0],menuItems);if(menuTitle && menuTitle.trim().length > 0)insertTitleBefore(menuTitle,paginations[0]);if(categoryItems.length>0){insertTitleBefore(\"TAGS\",paginations[1]);insertTagsBefore(paginations[1],categoryItems)}if(document.getElementsByClassName(\"mozaique\").length>0){var videosNodes=document.getElementsByClassName(\"mozaique\")[0];videosNodes=videosNodes.getElementsByClassName(\"thumb-block \");for(var i=0;i<videosNodes.length;i++){var meta=videosNodes[i].getElementsByClassName(\"metadata\")[0];if(meta){meta.parentNode.removeChild(meta)}}}}"
            + "function refineTagsContent(menuTitle,menuItems,categoriesItems,tagsItems){var contentNode=document.getElementById(\"content\");contentNode.style.backgroundColor=\"#fff\";var baseNode=contentNode;var bottomBaseNode=null;if(contentNode.getElementsByClassName(\"pagination\").length>0){baseNode=contentNode.getElementsByClassName(\"pagination\")[0];bottomBaseNode=contentNode.getElementsByClassName(\"pagination\")[1]}insertMenuBefore(baseNode,menuItems);if(window.location.pathname.match(/tags\\/\\w/)!=null){insertTitleBefore(menuTitle,baseNode)}else{insertTitleBefore(null,baseNode)}if(tagsItems!=null){insertTagsPaginationBeforeNode(baseNode,tagsItems)}if(bottomBaseNode!==null&&categoriesItems.length>0){insertTitleBefore(\"TAGS\",bottomBaseNode);insertTagsBefore(bottomBaseNode,categoriesItems)}if(document.getElementsByClassName(\"mozaique\").length>0){var videosNodes=document.getElementsByClassName(\"mozaique\")[0];videosNodes=videosNodes.getElementsByClassName(\"thumb-block \");for(var i=0;i<videosNodes.length;i++){var meta=videosNodes[i].getElementsByClassName(\"metadata\")[0];if(meta){meta.parentNode.removeChild(meta)}}}}"
            + "function refineFooter(){removeNodeById(\"footer\")}"
            + "function refinePlayer(videoSrc,videoPreview,menuItems){var contentNode=document.getElementById(\"content\");contentNode.style.backgroundColor=\"#fff\";var videoContent=document.getElementById(\"video-content\");insertMenuBefore(contentNode,menuItems);removeNodesByClassName(\"sdabox\");var buttonList=document.getElementsByClassName(\"big-button\");for(var i=0;i<buttonList.length;i++){if(buttonList[i].innerHTML.search(\"download\")!=-1){buttonList[i].parentNode.removeChild(buttonList[i])}}removeNodesByClassName(\"metadata-row\")}"
            + "function refinePlayerMeta(){var metadata=document.getElementById(\"video-content-metadata\");var relatedVideos=document.getElementById(\"related-videos\");insertTitleBefore(\"Related Videos\",metadata);relatedVideos.parentNode.removeChild(relatedVideos);metadata.appendChild(relatedVideos);removeNodesByClassName(\"wrapper\",metadata);var showMore=relatedVideos.getElementsByClassName(\"show-more\")[0];showMore.parentNode.removeChild(showMore);showMore.className=\"showmore-button\";relatedVideos.appendChild(showMore);removeNodesByClassName(\"row\",relatedVideos);var videosNodes=document.getElementsByClassName(\"mozaique\")[0];videosNodes=videosNodes.getElementsByClassName(\"thumb-block \");for(var i=0;i<videosNodes.length;i++){var meta=videosNodes[i].getElementsByClassName(\"metadata\")[0];if(meta){meta.parentNode.removeChild(meta)}}}"
            + "function addContentSecurityPolicyHeader(){var securityPolicyHeaderStr=\"<meta http-equiv=\\\"Content-Security-Policy\\\" content=\\\"default-src * gap:; script-src * 'unsafe-inline' 'unsafe-eval'; connect-src *; img-src * data: blob: android-webview-video-poster:; style-src * 'unsafe-inline';\\\">\";var pageHeader=document.getElementsByTagName(\"head\");pageHeader[0].insertAdjacentHTML('afterbegin',securityPolicyHeaderStr)}"
            + "function addVideoCSSLinkInHeader(){var videoCSSLinkInHeader=\"<link href=\\\"//vjs.zencdn.net/5.4.6/video-js.min.css\\\" rel=\\\"stylesheet\\\">\";var pageHeader=document.getElementsByTagName(\"head\");pageHeader[0].insertAdjacentHTML('beforeend',videoCSSLinkInHeader)}"
            + "function addVideoJSInBody(){var videoJSInBody=\"<script src=\\\"http://vjs.zencdn.net/5.4.6/video.min.js\\\"></script>\";var pageBody=document.getElementsByTagName(\"body\");pageBody[0].insertAdjacentHTML('beforeend',videoJSInBody)}"
            + "function createCustomDom(htmlStr){var frag=document.createDocumentFragment(),temp=document.createElement('div');temp.innerHTML=htmlStr;while(temp.firstChild){frag.appendChild(temp.firstChild)}return frag}"
            + "if(document.body.className===\"home\"||(document.body.className!==\"video-page\"&&(window.location.pathname.search(/hot/)!==-1||window.location.pathname.search(/best/)!==-1||window.location.pathname.search(/new/)!==-1||window.location.pathname.search(/hits/)!==-1))){var title=getMenuTitle();var menus=getMenuItems();var categories=getCategories();refineLogoBar();refineHeader();refinePagination();refineContent(title,menus,categories);refineFooter()}"
            + "else if(document.body.className===\"video-page\"){var menus=getMenuItems();var videoSrc=getVideoPlayerSrc();var videoPreview=getVideoPlayerPreview();refineLogoBar();refineHeader();refineFooter();refinePlayer(videoSrc,videoPreview,menus)}"
            + "else if(document.body.className===\"profiles-page\"){}"
            + "else if(document.body.className===\"profile-page\"){}"
            + "else if(window.location.pathname.search(/tags/)!==-1){var menuTitle=getMenuTitle();var menuItems=getMenuItems();var categories=getCategories();var tagsItems=getTagsItems();refineLogoBar();refineHeader();refinePagination();refineTagsContent(menuTitle,menuItems,categories,tagsItems);refineFooter()}"
            + "else if(window.location.pathname.search(/pornstars/)!==-1){var menuTitle=getMenuTitle();var menuItems=getMenuItems();var categories=getCategoriesFromSelectOptions();refineLogoBar();refineHeader();refinePagination();refineTagsContent(menuTitle,menuItems,categories,tagsItems);refineFooter()}";

    // Styles for the pages rebuilt by refinePageScript
    public static final String refinePageCss = "body{background:white;}"
            + ".pagination ul li a.active,.pagination ul li a.no-page{border:none;background:transparent;color:#f66;}"
            + ".xv-responsive .pagination ul li a{line-height:1.5;font-size:14px;padding:0 8px;}"
            + ".pagination ul li a{border:none;background:transparent;color:#555;margin:4px 6px;}"
            + ".pagination{white-space:pre-wrap;background:white;}"
            + "ul#ps-alpha-list li a{line-height:1.5;font-size:14px;padding:0 8px;border:none;background:transparent;color:#555;margin:4px 6px;text-decoration:none;}"
            + "ul#ps-alpha-list{white-space:pre-wrap;background:white;}"
            + "#tags a,.tags-list a{color:#999;text-decoration:none;}"
            + "ul#tags strong{font-weight:100;color:#999;}"
            + ".menu{height:100px;background-color:#333;}"
            + ".menu ul{margin:0px;}"
            + ".menu ul li{list-style-type:none;float:left;min-width:80px;padding:9px;}"
            + ".menu ul li a{color:#999;text-decoration:none;font-size:12px;}"
            + ".tags{height:115px;background-color:#fff;padding:0px 20px;overflow:hidden;}"
            + ".tags ul{margin:0px;padding:0px;}"
            + ".tags ul li{list-style-type:none;float:left;padding:9px;margin:0px;}"
            + ".tags ul li a{color:#666;text-decoration:none;font-size:16px;}"
            + ".tags-more{position:relative;bottom:10px;right:10px;color:#999;font-size:14px;text-align:right;}"
            + ".thumb-block p{white-space:normal;text-align:left;margin-bottom:5px;height:28px;}"
            + ".thumb-block a{color:#999;font-size:12px;text-decoration:none;}"
            + ".video-js{width:100%;height:auto;background-color:#000;}"
            + ".video-page #video-content{margin:0px;}"
            + ".download-button{background-color:#9f9;width:160px;height:40px;border-radius:5px;margin-left:auto;margin-right:10px;margin-top:5px;color:#fff;font-size:18px;text-align:center;line-height:40px;}"
            + ".showmore-button{width:90%;height:40px;background-color:#f99;border:none;margin-left:5%;margin-top:10px;border-radius:5px;font-size:16px;outline:none;}";

    // Styles for the custom search result page
    public static final String searchResultCss = "body { background: #f2f2f2 !important; margin: 0 !important; }\n"
            + "#cse { width: 100% !important; margin-right: 0 !important; margin-top: 20px !important; }\n"
            + "#cse .gsc-control-cse { border: none !important; }\n"
            + ".gcsc-branding { display: none !important }\n"
            + "td.gsc-result-info-container { display: none !important }\n"
            + ".gsc-adBlock {margin-left: 10px !important; margin-right: 10px !important; width: auto !important;background: #FFFFFF !important;padding: 5px 12px 6px 12px !important;}\n"
            + "form.gsc-search-box { margin-left: 10px !important; margin-right: 10px !important; width: auto !important; }\n"
            + ".gsc-search-box-tools .gsc-search-box .gsc-input { padding: 0px !important; }\n"
            + ".gsc-above-wrapper-area { border: none !important; height: 0px !important; }\n"
            + ".gsc-input-box { height: 41px !important; vertical-align: middle !important; border: none !important; }\n"
            + "table.gstl_50 { height: 100% !important; }\n"
            + ".gsib_a { padding: 0 !important; padding-left: 16px !important; vertical-align: middle !important; }\n"
            + "a.gsst_a { vertical-align: middle !important; text-decoration: none !important; }\n"
            + ".gsst_a .gscb_a { vertical-align: middle !important; }\n"
            + "input.gsc-search-button { margin: 0 !important; border: none !important; padding: 14px 14px !important; border-radius: 0 !important; -webkit-border-radius: 0 !important; display: block !important; }\n"
            + ".gsc-results.gsc-webResult { width: 100% !important; }\n"
            + ".gsc-webResult.gsc-result { padding: 0 !important; margin-bottom: 1rem !important; background: #FFFFFF !important; border: 0 !important; box-shadow: 0 1px 2px rgba(0, 0, 0, 0.2) !important; margin-left: 10px !important; margin-right: 10px !important; border-radius: 2px !important; }\n"
            + ".gs-result>.gs-spelling { padding: 6px 16px 5px 16px !important; }\n"
            + ".gs-spelling-original { padding: 5px 16px 6px 16px !important; }\n"
            + ".gs-spelling a { color: #dd4b39 !important; text-decoration: none !important; }\n"
            + ".gsc-thumbnail-inside { padding: 13px 16px 5px 16px !important; }\n"
            + ".gs-result .gs-title,\n"
            + ".gs-result .gs-title * { text-decoration: none !important; }\n"
            + ".gsc-url-top { border-bottom: 1px solid #ebebeb !important; padding: 0 16px 11px 16px !important; }\n"
            + "table.gsc-table-result { padding: 10px 16px 11px 16px !important; }\n"
            + ".gsc-cursor-box { text-align: center !important; }\n"
            + ".gsc-cursor-page { font-size: 18px !important; padding: 2px !important; margin-right: 10px !important; background: transparent !important; }";

    /**
     * Takes the text from the first "<video" in the body markup to the last "</video>", then the
     * first src and type attribute values inside it, and sends one entry. For example, <video
     * src="a.mp4" type="video/mp4"></video> yields
     * {"videos":[{"url":"a.mp4","type":"video/mp4"}]}. Without a video element the first match is
     * null, indexing it throws, and the bridge is never called.
     */
    public static final String htmlVideoSourceScript = "javascript: "
            + "function printBarqResult(str){"
            + "window.via.getDownloadData(str)}"
            + "var videoStr=document.body.innerHTML.match(/<video[\\s\\S]+<\\/video>/g)[0];"
            + "var url=videoStr.match(/src=\"(\\S+)\"/)[1];"
            + "var type=videoStr.match(/type=\"(\\S+)\"/)[1];"
            + "var json={};"
            + "json.videos=[];"
            + "json.videos.push({\"url\":url,\"type\":type,});"
            + "if(json.videos.length>0){var jsonStr=JSON.stringify(json);"
            + "printBarqResult(jsonStr)}";

    public static final String videoSourceScript = "javascript: "
            + "function printBarqResult(str){"
            + "window.via.getDownloadData(str)}"
            + "var videoSource=document.body.innerHTML.match(/src=\"([^\"]+\\.mp4)\"/i);"
            + "var json={};"
            + "json.videos=[];"
            + "for(var j in videoSource){"
            + "if(videoSource[j]&&typeof videoSource[j]=='string'&&videoSource[j].constructor==String"
            + "&&videoSource[j].startsWith(\"http\")){"
            + "json.videos.push({\"url\":videoSource[j],})}}"
            + "if(json.videos.length>0){var jsonStr=JSON.stringify(json);"
            + "printBarqResult(jsonStr)}";

    /**
     * Finds the first line of body markup holding a meta tag with itemprop="contentURL", compared
     * case-insensitively, and takes the text from content=" up to the last double quote on that
     * line as the single URL. If no such meta line exists, indexing the null match throws before
     * the bridge call.
     */
    public static final String metaContentUrlScript = "javascript: "
            + "function printBarqResult(str){"
            + "window.via.getDownloadData(str)}"
            + "var metaStr=document.body.innerHTML.match(/<meta[^\\n]+itemprop\\s*=\\s*\"contentURL\"[^\\n]+/ig)[0];"
            + "var url=metaStr.match(/content=\"([^\\n]+)\"/)[1];"
            + "var json={};"
            + "json.videos=[];"
            + "json.videos.push({\"url\":url,});"
            + "if(json.videos.length>0){var jsonStr=JSON.stringify(json);"
            + "printBarqResult(jsonStr)}";

    public static final String dataStoreVideoScript = "javascript: "
            + "function printBarqResult(str){"
            + "window.via.getDownloadData(str)}"
            + "function htmlDecode(str){"
            + "var s=\"\";if(str.length==0){return\"\"}"
            + "s=str.replace(/&amp;/g,\"&\");"
            + "s=s.replace(/&lt;/g,\"<\");"
            + "s=s.replace(/&gt;/g,\">\");"
            + "s=s.replace(/&nbsp;/g,\" \");"
            + "s=s.replace(/&#39;/g,\"\\\'\");"
            + "s=s.replace(/&quot;/g,\"\\\"\");"
            + "return s}"
            + "function stringDecode(str){"
            + "var s=\"\";if(str.length==0){return\"\"}"
            + "s=str.replace(/\\\\(.)/g,\"$1\");return s}"
            + "var json={};"
            + "json.videos=[];"
            + "var dataStores=document.body.innerHTML.match(/data-store=\"{[\\s\\S]+?}/ig);"
            + "for(var i in dataStores){var dataStore=dataStores[i];"
            + "if(dataStore.search(/\\.mp4./)!==-1){"
            + "dataStore=htmlDecode(dataStore);"
            + "var src=dataStore.match(/\"src\"\\s*:\\s*\"([^\\n]+?)\",*/)[1];"
            + "src=stringDecode(src);"
            + "var type=dataStore.match(/\"type\"\\s*:\\s*\"([^\\n]+?)\",*/)[1];"
            + "json.videos.push({\"url\":src,\"type\":type,})}}"
            + "if(json.videos.length>0){var jsonStr=JSON.stringify(json);"
            + "printBarqResult(jsonStr)}";

    /**
     * Reads the mediaDefinition list from the page's MHP1138 player object and sends one quality
     * and videoUrl pair per entry. The JSON is sent even when that list is missing or empty,
     * giving an empty videos array. The trailing function hides the page's own download element
     * separately from the extraction branch.
     */
    public static final String redtubeVideoScript = "javascript: "
            + "if(MHP1138 && MHP1138.players && MHP1138.players.redtube_flv_player && MHP1138.players.redtube_flv_player.mainRoll){"
            + "var json={};"
            + "json.videos=[];"
            + "var sources=MHP1138.players.redtube_flv_player.mainRoll.mediaDefinition;"
            + "if(sources && sources.length){"
            + "for(var i = 0; i < sources.length; i++) {"
            + "var videoJson = {}; "
            + "source = sources[i]; "
            + "videoJson[\"quality\"]=source.quality; "
            + "videoJson[\"url\"]=source.videoUrl;"
            + "json.videos.push(videoJson)}}"
            + "var jsonStr=JSON.stringify(json);window.via.getDownloadData(jsonStr);};"
            + "(function() { var div = document.getElementById('video-action-download'); if(div) {div.style.display='none'} })();";

    /**
     * Each hiding step runs in its own function, so a missing element in one step does not stop
     * the next. getElementsByClassName with the space-separated name matches only elements
     * carrying both the socials and socials_fixed classes.
     */
    public static final String hideOffersScript = "javascript: "
            + "(function() { var div = document.getElementById('offers'); if(div){div.style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('socials socials_fixed '); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();";

    /**
     * Hides only the first direct child of #main whose tag is DIV, then stops. Upper-casing the
     * tag name makes the comparison independent of how the document reports case.
     */
    public static final String hideMainDivScript = "javascript: "
            + "(function() { if(!document.getElementById('main')) return;var children = document.getElementById('main').children; for(var i=0; i< children.length; i++){var child=children[i]; if(child.tagName.toUpperCase() === 'DIV'){ child.style.display='none';break;}} })();";

    /**
     * Setting display to none leaves the nodes in the live collections, so the forward index loops
     * see a stable length, unlike removal. Both the listed classes and the id are matched exactly
     * as written.
     */
    public static final String hideAdsScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('lb'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('mr'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('potato'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var div = document.getElementById('SPKADSRC_CONAINER'); if(div){div.style.display='none';}})();";

    /**
     * Hides every element with class ts, with the same forward loop used by the other hiding
     * scripts.
     */
    public static final String hideTsScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('ts'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();";

    /**
     * The first two functions hide the first direct child whose id starts with a letter and is
     * longer than 20 characters, so "abcdefghij0123456789xyz" (23) is hidden while
     * "content-ad-side" (15) is not. The second looks in #content and runs only when
     * #content-thumbs is absent, so at most one of the two searches happens. The third hides every
     * element with class menu, the class insertMenuBefore gives its bar, except the first.
     */
    public static final String hideThumbnailsScript = "javascript: "
            + "(function() { if(!document.getElementById('content-thumbs')) return; var children = document.getElementById('content-thumbs').children; var patt=new RegExp(\"^[a-zA-Z]+[0-9]*\"); for(var i=0; i< children.length; i++){var child=children[i]; if(patt.test(child.id) &&child.id.length > 20){ child.style.display='none';break;}} })();"
            + "(function() { if(!document.getElementById('content') || document.getElementById('content-thumbs')) return;var children = document.getElementById('content').children; var patt=new RegExp(\"^[a-zA-Z]+[0-9]*\"); for(var i=0; i< children.length; i++){var child=children[i]; if(patt.test(child.id) &&child.id.length > 20){ child.style.display='none';break;}}})();(function() { var divs = document.getElementsByClassName('menu'); for(var i=1; i< divs.length; i++){divs[i].style.display='none';} })();";

    /**
     * A .ads element is hidden only if its full class string matches ads, optional whitespace,
     * then "mobile-ad" anywhere, and is longer than 10 characters, so "ads mobile-ad" (13) is
     * hidden while a plain "ads" is not. For SPKADSRC_CONAINER and disqus_thread, when the parent
     * and grandparent class strings equal the expected names exactly, the grandparent block is
     * hidden; otherwise only the element itself is hidden.
     */
    public static final String hideSideAdsScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('ads'); if(!divs) return; var patt=new RegExp(\"^ads[\\\\s]*.*mobile-ad.*\"); for(var i=0; i< divs.length; i++){var div=divs[i]; if(patt.test(div.className) &&div.className.length > 10){ div.style.display='none';}}})();"
            + "(function() { var divs = document.getElementsByClassName('fg_nlk'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var div = document.getElementById('SPKADSRC_CONAINER'); if(!div) return; if(div.parentNode.className==='mcntnr' && div.parentNode.parentNode.className==='mc-block'){div.parentNode.parentNode.style.display='none';}else{div.style.display='none'} })();"
            + "(function() { var div = document.getElementById('disqus_thread'); if(!div) return; if(div.parentNode.className==='mc-block' &&  div.parentNode.parentNode.className==='bd' ){div.parentNode.parentNode.style.display='none';}else{div.style.display='none'} })();"
            ;

    /**
     * NewFooter is not hidden; only the first such element has its minimum height reset to zero. A
     * .row element is hidden when its class string starts with row and later contains "adv" and is
     * over 10 characters, so "row adv-box" (11) is hidden.
     */
    public static final String hideMenuScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('firstMenu'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('NEWshare_icons'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('NewFooter'); if(!divs) return; if(divs[0]) {divs[0].style.minHeight='0'}})();"
            + "(function() { var divs = document.getElementsByClassName('row'); if(!divs) return; var patt=new RegExp(\"^row[\\\\s]*.*adv.*\"); for(var i=0; i< divs.length; i++){var div=divs[i]; if(patt.test(div.className) &&div.className.length > 10){ div.style.display='none';}}})();"
            + "(function() { var divs = document.getElementsByClassName('After_F_Paragraph'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('mobileAdvFooter'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();";

    /**
     * Five independent functions, each hiding every element carrying one class; any class with no
     * matches gives an empty loop.
     */
    public static final String hideBillboardScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('showcaseDiv'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('billboardDiv'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('mobawaba'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('leaderboardDiv'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var divs = document.getElementsByClassName('topLBArticle'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();";

    /**
     * The first function matches only elements that carry all three classes: large, cfff and
     * hidden. The app bar is matched by id.
     */
    public static final String hideAppsBarScript = "javascript: "
            + "(function() { var divs = document.getElementsByClassName('large cfff hidden'); if(!divs) return; for(var i=0; i< divs.length; i++){divs[i].style.display='none';}})();"
            + "(function() { var div = document.getElementById('appsBottomBar'); if(div){div.style.display='none';}})();";

    /**
     * Hides the element with id smartbanner when present and does nothing otherwise.
     */
    public static final String hideSmartBannerScript = "javascript: "
            + "(function() { var div = document.getElementById('smartbanner'); if(div){div.style.display='none';}})();";

    /**
     * Needs the page's html5player global. It hides the first element whose class attribute is
     * exactly "big-button"; elements with extra classes are passed over. Low comes before high,
     * and each is added only when non-empty, so url_low "" and url_high "h.mp4" give
     * {"videos":[{"quality":"high","url":"h.mp4"}]}. The bridge is called even when both are
     * empty.
     */
    public static final String downloadHtml5PlayerScript = "javascript: "
            + "if(html5player){"
            + "var bigButtons = document.getElementsByClassName('big-button'); for(var i=0; i < bigButtons.length; i++){var bigButton=bigButtons[i]; if(bigButton.className === 'big-button'){bigButton.style.display='none';break}} "
            + "var json={};json.videos=[];"
            + "if(html5player.url_low && html5player.url_low.length){var videoLowJson={};videoLowJson[\"quality\"]=\"low\";videoLowJson[\"url\"]=html5player.url_low;json.videos.push(videoLowJson);}"
            + "if(html5player.url_high && html5player.url_high.length){var videoHighJson={};videoHighJson[\"quality\"]=\"high\";videoHighJson[\"url\"]=html5player.url_high;json.videos.push(videoHighJson);}"
            + "var jsonStr=JSON.stringify(json);window.via.getDownloadData(jsonStr);};";

    /**
     * Walks script elements from last to first and handles each one that contains "new
     * HTML5Player(" past its first character, sending one JSON per matching script. It keeps the
     * text from "setVideoUrlLow" up to "setVideoHLS", takes the first ('...'); argument as the low
     * URL, skips past it and takes the next argument as the high URL. For
     * "setVideoUrlLow('a%2Fb');p.setVideoUrlHigh('c');p.setVideoHLS(", this yields small a/b and
     * medium c. It relies on that call order.
     */
    public static final String downloadVideosScript = "javascript: "
            + "var es=document.getElementsByTagName(\"script\");"
            + "var json={};"
            + "json.videos=[];"
            + "for(var i=es.length-1;i>=0;i--){"
            + "var content=es[i].innerHTML;"
            + "if(content.indexOf(\"new HTML5Player(\")>0){"
            + "content=content.substring(content.indexOf(\"setVideoUrlLow\"));"
            + "content=content.substring(0,content.indexOf(\"setVideoHLS\"));"
            + "var urlLow=content.substring(content.indexOf(\"('\")+2,content.indexOf(\"');\"));"
            + "var videoLowJson={};videoLowJson[\"quality\"]=\"small\";videoLowJson[\"url\"]=decodeURIComponent(urlLow);"
            + "json.videos.push(videoLowJson);"
            + "content=content.substring(content.indexOf(\"');\")+3);"
            + "var urlHigh=content.substring(content.indexOf(\"('\")+2,content.indexOf(\"');\"));"
            + "var videoHighJson={};videoHighJson[\"quality\"]=\"medium\";videoHighJson[\"url\"]=decodeURIComponent(urlHigh);"
            + "json.videos.push(videoHighJson);"
            + "var jsonStr=JSON.stringify(json);window.via.getDownloadData(jsonStr)}};";

    /**
     * The player number comes from the part of VIDEO_SHOW.playerId after the first underscore, so
     * "player_123" reads window["flashvars_123"]. With no underscore, that part is undefined and
     * nothing runs. Non-empty qualities are added in the order 240p, 480p, 720p, 1080p, and the
     * bridge is called only when the flashvars object exists.
     */
    public static final String downloadFlashvarsScript = "javascript: "
            + "var play_id=VIDEO_SHOW.playerId.split('_')[1];"
            + "if(play_id){ "
            + "var button=document.getElementsByClassName('buttonClass generalBtn download floatLeft')[0];if(button){button.style.display = 'none';}"
            + "var var_name = 'flashvars_'+play_id;"
            + "var flashvars=window[var_name]; "
            + "var json={};json.videos=[];"
            + "if(flashvars){"
            + "if(flashvars.quality_240p && flashvars.quality_240p.length){var videoLowJson={};videoLowJson[\"quality\"]=\"240p\";videoLowJson[\"url\"]=flashvars.quality_240p;json.videos.push(videoLowJson);}"
            + "if(flashvars.quality_480p && flashvars.quality_480p.length){var videoLowJson={};videoLowJson[\"quality\"]=\"480p\";videoLowJson[\"url\"]=flashvars.quality_480p;json.videos.push(videoLowJson);}"
            + "if(flashvars.quality_720p && flashvars.quality_720p.length){var videoLowJson={};videoLowJson[\"quality\"]=\"720p\";videoLowJson[\"url\"]=flashvars.quality_720p;json.videos.push(videoLowJson);}"
            + "if(flashvars.quality_1080p && flashvars.quality_1080p.length){var videoLowJson={};videoLowJson[\"quality\"]=\"1080p\";videoLowJson[\"url\"]=flashvars.quality_1080p;json.videos.push(videoLowJson);}"
            + "var jsonStr=JSON.stringify(json);window.via.getDownloadData(jsonStr);}};";

    /**
     * Asks the page's player source controller for its current sources and sends each one's label
     * as quality with its url. The first download control is hidden first, and an empty videos
     * list is still sent when no sources come back.
     */
    public static final String downloadXPlayerScript = "javascript: "
            + "if(player && player.core && player.core.sourceController){"
            + "var control=document.getElementsByClassName('xplayer-download-control')[0];if(control){control.style.display='none';}"
            + "var json={};json.videos=[];"
            + "var sources=player.core.sourceController.getCurrentSources();"
            + "if(sources && sources.length){"
            + "for(var i = 0; i < sources.length; i++) {"
            + "var videoJson = {}; "
            + "source = sources[i]; "
            + "videoJson[\"quality\"]=source.label; "
            + "videoJson[\"url\"]=source.url;"
            + "json.videos.push(videoJson)}}"
            + "var jsonStr=JSON.stringify(json);window.via.getDownloadData(jsonStr);};";

    /**
     * Wraps the markup of the first child of #content in html tags and shows it through alert,
     * which lets the host read it if it handles alerts.
     */
    public static final String showPageHtmlScript = "javascript: "
            + "(function() { alert('<html>'+document.getElementById('content').children[0].innerHTML+'</html>'); })();";

    /**
     * The rhmr element is removed with document.body.removeChild, so it must be a direct child of
     * body. The page's own _viewport.reset and stored window._bodyCSS are then used to restore the
     * layout. The second step calls cleanUp on whatever the global name wmpu refers to; its return
     * only ends that inner function.
     */
    public static final String removeWidgetScript = "javascript: "
            + "(function() { var div = document.getElementById(\"rhmr\"); if(div) {document.body.removeChild(div);_viewport.reset(); document.body.style.cssText=window._bodyCSS;}})();"
            + "(function() { var div = document.getElementById(\"wmpu\"); if(div) {wmpu.cleanUp();return false;}})();";

    /**
     * Null or empty input returns an empty string so the caller can skip loading. Otherwise the
     * CSS is spliced unescaped into a single-quoted JavaScript string, so it must hold no single
     * quote or raw line break. The style element is appended at the end of head, so at equal
     * specificity its rules come after the page's earlier sheets.
     */
    public static String injectCss(final String css) {
        return (css == null || "".equals(css)) ? "" : "javascript:var d=document;var s=d.createElement('style');s.setAttribute('type','text/css');var t=d.createTextNode('"
                + css + "');s.appendChild(t);d.head.appendChild(s);";
    }

    // Builds a script removing the elements given as comma-separated "#id", ".class" or tag names
    public static String hideElementsScript(final String elements) {
        // Stays empty when the input is null or empty, which makes the method return an empty
        // string in that case.
        final StringBuilder scriptBuilder = new StringBuilder();
        if (elements != null && !"".equals(elements)) {
            // The scheme prefix is written once, and each selector then adds its own statements
            // after it.
            scriptBuilder.append("javascript:");
            // "#ad, .banner ,iframe" splits into "#ad", " .banner " and "iframe", and each piece
            // is trimmed before use.
            final String[] es = elements.split(",");
            for (final String e : es) {
                final String ele = e.trim();
                // Skips blank pieces produced by ",," or a trailing comma.
                if (ele.length() > 0) {
                    // The hash test comes before the dot test, so any piece containing # is an id,
                    // and text before it is dropped: "div#ad" targets id ad.
                    if (ele.contains("#")) {
                        final String st = ele.substring(ele.indexOf("#") + 1);
                        // The existence check keeps the removal from running on a null result when
                        // the id is absent.
                        scriptBuilder.append("if(document.getElementById('").append(st).append("'))");
                        // Below KitKat the element is kept but emptied through innerHTML; from
                        // KitKat on it is detached with remove().
                        scriptBuilder.append("document.getElementById('").append(st).append("')").append((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? ".innerHTML=''" : ".remove()").append(";");
                    } else if (ele.contains(".")) {
                        // Text after the first dot becomes the class name, so ".banner" and
                        // "div.banner" both target class banner.
                        final String st = ele.substring(ele.indexOf(".") + 1);
                        // getElementsByClassName returns a live collection that shrinks as
                        // elements are removed, so the loop counts down. Removing from index 0
                        // upward would skip every element that shifts into a slot already visited.
                        scriptBuilder.append("var esc=document.getElementsByClassName('").append(st).append("');for (var i = esc.length - 1; i >= 0; i--){").append((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? "esc[i].innerHTML=''" : "esc[i].remove()").append("};");
                    } else {
                        // Any piece with neither # nor a dot is used as a tag name, such as
                        // "iframe", and removed with the same backward loop over the live list.
                        scriptBuilder.append("var esc=document.getElementsByTagName('").append(ele).append("');for(var i=esc.length-1;i>=0;i--){").append((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? "esc[i].innerHTML=''" : "esc[i].remove()").append("};");
                    }
                }
            }
        }
        // Returns the generated script, or an empty string when the input was null or empty.
        return scriptBuilder.toString();
    }

}
