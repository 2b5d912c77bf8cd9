/*
 * Plain data holder for one card with no logic: each getter returns its field as stored and each
 * setter overwrites it, with no checks or conversion. Values come either from Gson reflection or
 * from the twenty-argument constructor. Anything the JSON leaves out stays null, zero or false.
 * Many values that look numeric, boolean or colour-like are kept as text, and the nested parts are
 * JsonElement trees this class never reads. All parsing and defaulting therefore falls to the
 * callers.
 */
package me.twig.twigme.models;

import com.google.gson.JsonElement;

import java.util.List;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * One card of a page; Gson fills it from the server JSON, so the field names are the JSON keys.
 * Nested data that the app only copies from card to card is kept as raw JSON.
 */
public class CardModel {
    /**
     * There is no setter, so after construction only Gson can give this a value; a card built with
     * the long constructor always has id 0.
     */
    private long cardId;
    /**
     * Unlike cardId, this can be changed after parsing through setWid; it is 0 when the JSON has
     * no wid.
     */
    private long wid;
    /**
     * Readable but not settable after construction; it is filled by Gson or by the long
     * constructor's first argument.
     */
    private String tagId;
    private String cardType;
    private String title;
    private String titleIcon;
    private String subTitle;
    /**
     * Text, not a boolean; this class never interprets it, so callers decide which strings mean
     * show.
     */
    private String showContent;
    private String content;
    private String youTubeUrl;
    private String youTubeThumbnailUrl;
    private String videoUrl;
    /**
     * A JsonElement accepts any JSON shape, so an array, object, string or null from the server is
     * stored as it came, without a parse error.
     */
    private JsonElement imageThumbsUrls;
    private JsonElement imageUrls;
    private String url;
    private String method;
    private String cardsJsonUrl;
    private String showHeader;
    private String backgroundImageUrl;
    /**
     * One string; nothing here splits it into latitude and longitude or checks its format.
     */
    private String latLong;
    private String address;
    private JsonElement imageCaptions;
    /**
     * Stored as text and not parsed here; empty and null stay distinct and come back unchanged
     * from getJsonData.
     */
    private String jsonData;
    private String data;
    /**
     * ctUrl, ctMethod and ctJsonData form a second set of url, method and JSON-data strings. Each
     * has its own setter and is independent of url, method and jsonData.
     */
    private String ctUrl;
    private String ctMethod;
    private String ctJsonData;
    /**
     * Null when absent. The getter returns the array itself, so writing to an element also changes
     * this card. MenuItemActionsListener runs a single InputWidgetDataSource, using its action
     * type, method, URL and data.
     */
    private InputWidgetDataSource[] inputWidgetDataSources;
    /**
     * Stored and returned by reference: a list passed to setLabels is not copied, so later changes
     * to that list show up here.
     */
    private List<LabelsModel> labels;
    /**
     * Getter only; Gson fills it from the nested object, and it stays null when the JSON has none.
     */
    private CardMetaModel cardMetaModel;
    private String wfMetaData;
    /**
     * From here down to locTracCheckLastNPoints, every value is a String, even those that read
     * like numbers, sizes, percentages or yes/no flags. A caller that needs a number must parse it
     * and handle null or malformed text itself.
     */
    private String cardColor;
    private String cardIcon;
    private String margin;
    private String validity;
    private String isBusiness;
    private String layoutType;
    private String titleSize;
    /**
     * The field must keep this exact spelling for Gson to fill it; its accessors keep the same
     * lower-case l after get and set.
     */
    private String lIndicatorColor;
    /**
     * The spelling must match the server key letter for letter, lndicator included; the accessors
     * repeat it.
     */
    private String toplndicatorColor;
    private String vActionsDefVisible;
    private String timeLineActive;
    private String carouselPlaceHolderMessage;
    private String carouselCardNumberOfVisibleColumns;
    private String cardPercentageWidth;
    private String cardPercentageHeight;
    private String locTracCheckLastNPoints;
    /**
     * From imageActions to cardInteraction, each value is an unparsed JsonElement tree that this
     * class only stores and returns. Passing one from card to card through a getter and a setter
     * shares the same instance, so a change to the tree shows in both cards.
     */
    private JsonElement imageActions;
    private JsonElement cardHeaderModel;
    private JsonElement cardFooterModel;
    private JsonElement groupActions;
    private JsonElement upperGroupActions;
    private JsonElement lowerGroupActions;
    private JsonElement verticalActions;
    private JsonElement qrData;
    private JsonElement commentsSection;
    private JsonElement sections;
    private JsonElement moreContent;
    private JsonElement chartData;
    private JsonElement cardInteraction;
    /**
     * Primitive flags are false when the JSON leaves them out. In a card built with the long
     * constructor they stay false until a setter runs.
     */
    private boolean fullWidthCard;
    private boolean saveCardOffline;
    private boolean shifted;
    private boolean textCardHorizontal;
    private boolean verticalActionsCardType;
    private boolean expandCollapseType;
    private boolean cardExpand;
    private boolean showMoreLessLowerCards;
    private boolean showActions;
    /**
     * This flag and those down to showFlatLayoutWithBorder, along with columns and tabPageNumber,
     * have setters but no getters in this class.
     */
    private boolean samePage;
    private boolean retainState;
    private boolean inTimeLineView;
    private boolean workflowTaskView;
    private boolean workflowTaskSubmissionView;
    private boolean reduceChartCardHeight;
    private boolean flatLayout;
    private boolean showFlatLayoutWithBorder;
    /**
     * Defaults to 0 when not supplied; no range is enforced here.
     */
    private int columns;
    private int tabPageNumber;
    private int cardInTabTableIndex;
    /**
     * The same SyncDataModel type that OfflineStoreProjectTaskForm reads its queue rows as; setter
     * only, and null until it is called.
     */
    private SyncDataModel offlineUnSyncDataOnCard;

    /**
     * Gson calls this no-argument constructor before writing the JSON values, so any field the
     * JSON lacks keeps its Java default.
     */
    public CardModel() {
    }

    /**
     * Builds a card in code from the twenty given values, in this order. Every other field keeps
     * its default, including cardId, wid, jsonData, the actions and all flags. Many neighbouring
     * parameters are Strings, so two swapped arguments compile without any warning.
     */
    public CardModel(String tagId, String cardType, String title, String titleIcon, String subTitle,
                     String showContent, String content, String youTubeUrl, String youTubeThumbnailUrl,
                     String videoUrl, JsonElement imageThumbsUrls, JsonElement imageUrls, String url,
                     String method, String cardsJsonUrl, String showHeader, String backgroundImageUrl,
                     String latLong, String address, JsonElement imageCaptions) {
        this.tagId = tagId;
        this.cardType = cardType;
        this.title = title;
        this.titleIcon = titleIcon;
        this.subTitle = subTitle;
        this.showContent = showContent;
        this.content = content;
        this.youTubeUrl = youTubeUrl;
        this.youTubeThumbnailUrl = youTubeThumbnailUrl;
        this.videoUrl = videoUrl;
        this.imageThumbsUrls = imageThumbsUrls;
        this.imageUrls = imageUrls;
        this.url = url;
        this.method = method;
        this.cardsJsonUrl = cardsJsonUrl;
        this.showHeader = showHeader;
        this.backgroundImageUrl = backgroundImageUrl;
        this.latLong = latLong;
        this.address = address;
        this.imageCaptions = imageCaptions;
    }

    /**
     * A long, so ids beyond the int range are kept whole; there is no matching setter.
     */
    public long getCardId() { return cardId; }
    public long getWid() { return wid; }
    public void setWid(long wid) { this.wid = wid; }
    public String getTagId() { return tagId; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTitleIcon() { return titleIcon; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    /**
     * Returns the raw text; with no setter, only Gson or the constructor can set it.
     */
    public String getShowContent() { return showContent; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getYouTubeUrl() { return youTubeUrl; }
    public String getYouTubeThumbnailUrl() { return youTubeThumbnailUrl; }
    public String getVideoUrl() { return videoUrl; }
    /**
     * These getters return the stored element itself. It may be null when the key was missing, or
     * JsonNull when the server sent null, so callers must check its kind before calling
     * getAsJsonArray or similar.
     */
    public JsonElement getImageThumbsUrls() { return imageThumbsUrls; }
    public JsonElement getImageUrls() { return imageUrls; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getCardsJsonUrl() { return cardsJsonUrl; }
    public String getShowHeader() { return showHeader; }
    public void setShowHeader(String showHeader) { this.showHeader = showHeader; }
    public String getBackgroundImageUrl() { return backgroundImageUrl; }
    public String getLatLong() { return latLong; }
    public String getAddress() { return address; }
    public JsonElement getImageCaptions() { return imageCaptions; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getCtUrl() { return ctUrl; }
    public void setCtUrl(String ctUrl) { this.ctUrl = ctUrl; }
    public String getCtMethod() { return ctMethod; }
    public void setCtMethod(String ctMethod) { this.ctMethod = ctMethod; }
    public String getCtJsonData() { return ctJsonData; }
    public void setCtJsonData(String ctJsonData) { this.ctJsonData = ctJsonData; }
    public InputWidgetDataSource[] getInputWidgetDataSources() { return inputWidgetDataSources; }
    public void setInputWidgetDataSources(InputWidgetDataSource[] inputWidgetDataSources) { this.inputWidgetDataSources = inputWidgetDataSources; }
    public List<LabelsModel> getLabels() { return labels; }
    public void setLabels(List<LabelsModel> labels) { this.labels = labels; }
    public CardMetaModel getCardMetaModel() { return cardMetaModel; }
    public String getWfMetaData() { return wfMetaData; }
    public void setWfMetaData(String wfMetaData) { this.wfMetaData = wfMetaData; }
    public String getCardColor() { return cardColor; }
    public void setCardColor(String cardColor) { this.cardColor = cardColor; }
    public String getCardIcon() { return cardIcon; }
    public void setCardIcon(String cardIcon) { this.cardIcon = cardIcon; }
    public String getMargin() { return margin; }
    public void setMargin(String margin) { this.margin = margin; }
    public String getValidity() { return validity; }
    public void setValidity(String validity) { this.validity = validity; }
    public String getIsBusiness() { return isBusiness; }
    public void setIsBusiness(String isBusiness) { this.isBusiness = isBusiness; }
    public String getLayoutType() { return layoutType; }
    public void setLayoutType(String layoutType) { this.layoutType = layoutType; }
    public String getTitleSize() { return titleSize; }
    public void setTitleSize(String titleSize) { this.titleSize = titleSize; }
    public String getlIndicatorColor() { return lIndicatorColor; }
    public void setlIndicatorColor(String lIndicatorColor) { this.lIndicatorColor = lIndicatorColor; }
    public String getToplndicatorColor() { return toplndicatorColor; }
    public void setToplndicatorColor(String toplndicatorColor) { this.toplndicatorColor = toplndicatorColor; }
    public String getvActionsDefVisible() { return vActionsDefVisible; }
    public void setvActionsDefVisible(String vActionsDefVisible) { this.vActionsDefVisible = vActionsDefVisible; }
    public String getTimeLineActive() { return timeLineActive; }
    public void setTimeLineActive(String timeLineActive) { this.timeLineActive = timeLineActive; }
    public String getCarouselPlaceHolderMessage() { return carouselPlaceHolderMessage; }
    public void setCarouselPlaceHolderMessage(String carouselPlaceHolderMessage) { this.carouselPlaceHolderMessage = carouselPlaceHolderMessage; }
    public String getCarouselCardNumberOfVisibleColumns() { return carouselCardNumberOfVisibleColumns; }
    public void setCarouselCardNumberOfVisibleColumns(String carouselCardNumberOfVisibleColumns) { this.carouselCardNumberOfVisibleColumns = carouselCardNumberOfVisibleColumns; }
    public String getCardPercentageWidth() { return cardPercentageWidth; }
    public void setCardPercentageWidth(String cardPercentageWidth) { this.cardPercentageWidth = cardPercentageWidth; }
    public String getCardPercentageHeight() { return cardPercentageHeight; }
    public void setCardPercentageHeight(String cardPercentageHeight) { this.cardPercentageHeight = cardPercentageHeight; }
    public String getLocTracCheckLastNPoints() { return locTracCheckLastNPoints; }
    public void setLocTracCheckLastNPoints(String locTracCheckLastNPoints) { this.locTracCheckLastNPoints = locTracCheckLastNPoints; }
    public JsonElement getImageActions() { return imageActions; }
    public void setImageActions(JsonElement imageActions) { this.imageActions = imageActions; }
    public JsonElement getCardHeaderModel() { return cardHeaderModel; }
    public void setCardHeaderModel(JsonElement cardHeaderModel) { this.cardHeaderModel = cardHeaderModel; }
    public JsonElement getCardFooterModel() { return cardFooterModel; }
    public void setCardFooterModel(JsonElement cardFooterModel) { this.cardFooterModel = cardFooterModel; }
    public JsonElement getGroupActions() { return groupActions; }
    public void setGroupActions(JsonElement groupActions) { this.groupActions = groupActions; }
    public JsonElement getUpperGroupActions() { return upperGroupActions; }
    public void setUpperGroupActions(JsonElement upperGroupActions) { this.upperGroupActions = upperGroupActions; }
    public JsonElement getLowerGroupActions() { return lowerGroupActions; }
    public void setLowerGroupActions(JsonElement lowerGroupActions) { this.lowerGroupActions = lowerGroupActions; }
    public JsonElement getVerticalActions() { return verticalActions; }
    public void setVerticalActions(JsonElement verticalActions) { this.verticalActions = verticalActions; }
    public JsonElement getQrData() { return qrData; }
    public void setQrData(JsonElement qrData) { this.qrData = qrData; }
    public JsonElement getCommentsSection() { return commentsSection; }
    public void setCommentsSection(JsonElement commentsSection) { this.commentsSection = commentsSection; }
    public JsonElement getSections() { return sections; }
    public void setSections(JsonElement sections) { this.sections = sections; }
    public JsonElement getMoreContent() { return moreContent; }
    public void setMoreContent(JsonElement moreContent) { this.moreContent = moreContent; }
    public JsonElement getChartData() { return chartData; }
    public void setChartData(JsonElement chartData) { this.chartData = chartData; }
    public JsonElement getCardInteraction() { return cardInteraction; }
    public void setCardInteraction(JsonElement cardInteraction) { this.cardInteraction = cardInteraction; }
    public boolean isFullWidthCard() { return fullWidthCard; }
    public void setFullWidthCard(boolean fullWidthCard) { this.fullWidthCard = fullWidthCard; }
    public boolean isSaveCardOffline() { return saveCardOffline; }
    public void setSaveCardOffline(boolean saveCardOffline) { this.saveCardOffline = saveCardOffline; }
    public boolean isShifted() { return shifted; }
    public void setShifted(boolean shifted) { this.shifted = shifted; }
    public boolean isTextCardHorizontal() { return textCardHorizontal; }
    public void setTextCardHorizontal(boolean textCardHorizontal) { this.textCardHorizontal = textCardHorizontal; }
    public boolean isVerticalActionsCardType() { return verticalActionsCardType; }
    public void setVerticalActionsCardType(boolean verticalActionsCardType) { this.verticalActionsCardType = verticalActionsCardType; }
    public boolean isExpandCollapseType() { return expandCollapseType; }
    public void setExpandCollapseType(boolean expandCollapseType) { this.expandCollapseType = expandCollapseType; }
    public boolean isCardExpand() { return cardExpand; }
    public void setCardExpand(boolean cardExpand) { this.cardExpand = cardExpand; }
    public boolean isShowMoreLessLowerCards() { return showMoreLessLowerCards; }
    public void setShowMoreLessLowerCards(boolean showMoreLessLowerCards) { this.showMoreLessLowerCards = showMoreLessLowerCards; }
    public boolean isShowActions() { return showActions; }
    /**
     * Named setIsShowActions, not setShowActions, so code or tools that look for the usual setter
     * name will not find it.
     */
    public void setIsShowActions(boolean showActions) { this.showActions = showActions; }
    public void setSamePage(boolean samePage) { this.samePage = samePage; }
    public void setRetainState(boolean retainState) { this.retainState = retainState; }
    public void setInTimeLineView(boolean inTimeLineView) { this.inTimeLineView = inTimeLineView; }
    public void setWorkflowTaskView(boolean workflowTaskView) { this.workflowTaskView = workflowTaskView; }
    public void setWorkflowTaskSubmissionView(boolean workflowTaskSubmissionView) { this.workflowTaskSubmissionView = workflowTaskSubmissionView; }
    public void setReduceChartCardHeight(boolean reduceChartCardHeight) { this.reduceChartCardHeight = reduceChartCardHeight; }
    public void setFlatLayout(boolean flatLayout) { this.flatLayout = flatLayout; }
    public void setShowFlatLayoutWithBorder(boolean showFlatLayoutWithBorder) { this.showFlatLayoutWithBorder = showFlatLayoutWithBorder; }
    public void setColumns(int columns) { this.columns = columns; }
    public void setTabPageNumber(int tabPageNumber) { this.tabPageNumber = tabPageNumber; }
    public int getCardInTabTableIndex() { return cardInTabTableIndex; }
    public void setCardInTabTableIndex(int cardInTabTableIndex) { this.cardInTabTableIndex = cardInTabTableIndex; }
    public void setOfflineUnSyncDataOnCard(SyncDataModel offlineUnSyncDataOnCard) { this.offlineUnSyncDataOnCard = offlineUnSyncDataOnCard; }
}

