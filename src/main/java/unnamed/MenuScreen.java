/*
 * Builds data-defined menus on top of the loop. build turns a form's rows from the resource tables
 * into a Widget tree, lays it out in contentRect and restores focus. processMenuInput and
 * onPointer move focus and press items, and press runs an item's action through onAction and opens
 * its target form. One base form lives in screen, and a chain of overlay forms is shown on top
 * through form. formParents records where each form returns to, and formValues and formEntries
 * remember focus for each form. Options persist as five ints in record store 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// 数据驱动的表单: formLayout 值列表 (资源 140) 为 0 菜单项表, 1 表单表, 2 启动时加载的资源, 3 布局表, 4 模板表.
// 表单表的列: 0 模板行, 1 返回的表单, 2 标志 (1 叠加在上层, 4 启动已结束), 3 绑定的表, 4 打开时的动作, 5 返回键的动作, 6 标题 (控件 6).
// 菜单项表的列: 0 表单, 1 布局行, 2 文本, 3 动作, 4 显示条件, 5 目标表单 (-2 由 getListForm 决定), 6 模板行, 7 聚焦动作, 8 可用条件;
// 有动作或目标的项可聚焦.
public abstract class MenuScreen extends Application {
    /**
     * Index of the sound option in options.
     */
    private static final int SOUND = 3;
    /**
     * Left soft key; it presses the focused item, as FIRE does.
     */
    private static final int LEFT_SOFT = 1 << 17;
    /**
     * Right soft key and clear key both go back.
     */
    private static final int BACK_KEYS = 1 << 18 | 1 << 20;
    // form 为最上层显示的表单的根, screen 为底层表单的根
    public Widget form;
    private Widget screen;
    public int currentFormId = -1;
    public int overlayFormId = -1;
    public byte[] formParents;
    public int formLayout = 140;
    public int menuSelection;
    /**
     * Slide progress from 0 to 1024; updateTick adds 128 per tick, so a new base form slides in
     * over 8 ticks.
     */
    public int transition = 1024;
    private int direction;
    public int labelBack;
    public int labelOk;
    public int labelCancel;
    public int labelMenu;
    public int[] options = new int[5];
    public String[] storePrefixes;
    public SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Menu keys are handled only in mode 2; showScreen and openForm reset it to 2.
     */
    private int inputMode = 2;
    private int controlMode;
    /**
     * Saved focus index for each form, read by restoreFocus, where a negative value v stands for
     * index -1 - v.
     */
    private int[] formValues;
    /**
     * Menu-item row for each form to focus at the next restore, or -1; cleared once used.
     */
    private int[] formEntries;
    private Widget focus;
    private Widget pressed;
    /**
     * Last y used for drag scrolling.
     */
    private int pointerY;
    /**
     * Text id of the hint, shown until hintEnd.
     */
    private int hintText = -1;
    private long hintEnd;

    public void initTexts(int resource) {
        Texts.load(resource);
    }

    private int forms() {
        // Resource id of the form table, taken from the formLayout value list.
        return Resources.getValue(formLayout, 1);
    }

    protected void onInit() {
        storePrefixes = new String[]{((MIDlet) midlet).getAppProperty("MIDlet-Name")};
        int count = Resources.getHeight(forms());
        formParents = new byte[count];
        formValues = new int[count];
        formEntries = new int[count];
        for (int i = 0; i < count; i++) {
            // Column 1 gives each form's default return form; openForm overwrites it when the form
            // is opened.
            formParents[i] = (byte) Resources.getCell(forms(), i, 1);
            formEntries[i] = -1;
        }
        // Loads every resource in the list from column 2 before any form is built.
        int list = Resources.getValue(formLayout, 2);
        for (int i = 0; i < Resources.getWidth(list); i++) {
            Resources.load(Resources.getValue(list, i));
        }
    }

    // 选项存于记录仓库 0; 没有时恢复默认. 文本 120 + i 显示选项 i 的开关
    protected void onStart() {
        // A missing store and a read failure both leave stream null, which onReset takes as a
        // request for defaults.
        DataInputStream stream = Resources.openStore(0);
        if (stream != null) {
            try {
                Resources.readInts(stream, options);
            } catch (Exception e) {
                stream = null;
            } finally {
                Resources.closeInput(stream);
            }
        }
        onReset(stream == null);
        for (int i = 0; i < options.length; i++) {
            showOption(i);
        }
        // Form 4's saved focus index follows the sound option, so that form opens with the item at
        // that index focused; case 15 keeps it in step.
        formValues[4] = options[SOUND];
    }

    protected void onReset(boolean selected) {
        if (selected) {
            // Default is sound on; setOption also writes the new options to the store.
            setOption(SOUND, 1);
        }
    }

    public void releaseResources() {
        soundPlayer.close();
    }

    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        layoutForms();
    }

    public int getOption(int index) {
        return options[index];
    }

    private void showOption(int index) {
        // Text 120 + i is option i's name (text 110 + i) followed by text 118 when the option is
        // on or 119 when it is off.
        Texts.set(120 + index, Texts.get(110 + index) + Texts.get(options[index] != 0 ? 118 : 119));
    }

    public void setOption(int index, int value) {
        // Every change rewrites all five options as big-endian ints to store 0; if writing fails,
        // nothing is stored.
        options[index] = value;
        showOption(index);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
        } catch (Exception e) {
            return;
        } finally {
            Resources.closeOutput(out);
        }
        writeRecord(0, bytes.toByteArray());
    }

    public void writeRecord(int store, byte[] data) {
        Resources.writeStore(store, data);
    }

    public void applyMode(int mode, int soundId) {
        // Prepares a sound only when the id differs from the current one, and plays it only for
        // mode > 0 with sound enabled.
        if (soundPlayer.getSoundId() != soundId) {
            soundPlayer.prepare(soundId);
        }
        if (mode > 0 && options[SOUND] != 0) {
            soundPlayer.play();
        }
    }

    public void setInputMode(int mode) {
        inputMode = mode;
    }

    // 0 无软键, 1 菜单软键, 2 游戏中 (右软键为菜单)
    public void setControlMode(int mode) {
        controlMode = mode;
    }

    public void showHint(int hint) {
        // The hint is text 340 + hint and is shown by draw for 2000 ms.
        hintText = 340 + hint;
        hintEnd = System.currentTimeMillis() + 2000;
    }

    public void onAction(int actionId) {
        // Type 1 quits, 2 toggles option value, 9 runs Resources.loadStep, 15 sets the sound
        // option, 19 closes the top overlay, and 23 lays out again. For example, Action.make(2, 3)
        // = 3074 toggles the sound option; other types are ignored unless a subclass overrides
        // this.
        int value = Action.getValue(actionId);
        switch (Action.getType(actionId)) {
            case 1:
                stop();
                return;
            case 2:
                setOption(value, options[value] == 0 ? 1 : 0);
                applySound();
                // Option labels have changed, so the forms are laid out again.
                layoutForms();
                return;
            case 9:
                Resources.loadStep();
                return;
            case 15:
                setOption(SOUND, value);
                formValues[4] = value;
                applySound();
                return;
            case 19:
                closeForm();
                applySound();
                return;
            case 23:
                layoutForms();
                return;
            default:
                return;
        }
    }

    private void applySound() {
        if (options[SOUND] != 0) {
            soundPlayer.play();
        } else {
            soundPlayer.stop();
        }
    }

    public boolean checkCondition(int condition) {
        // Type 5 is true once the resource queue is empty; every other type is false here.
        switch (Action.getType(condition)) {
            case 5:
                return Resources.isQueueEmpty();
            case 6:
                // 只有一份文本资源 (206), 没有语言可选
                return false;
            default:
                return false;
        }
    }

    public int getTopFormId() {
        return overlayFormId >= 0 ? overlayFormId : currentFormId;
    }

    public int getBaseFormId() {
        return currentFormId;
    }

    public Widget getRootWidget() {
        return form;
    }

    public boolean hasFormFlag(int formId, int flag) {
        // Column 2 holds bit flags; flag 1 marks an overlay form.
        return (Resources.getCell(forms(), formId, 2) & flag) != 0;
    }

    // 替换底层表单, 滑入方向 1 向前, -1 向后
    public void showScreen(int formId, int dir) {
        // Focus is saved while it still points into the old tree. Then any overlay is dropped, the
        // slide restarts from 0 so draw moves the new base form in from the side given by dir, and
        // the form is built.
        saveFocus();
        overlayFormId = -1;
        currentFormId = formId;
        direction = dir;
        transition = 0;
        inputMode = 2;
        resetKeys();
        build(formId);
    }

    // 叠加表单放在最上层; 其余表单替换底层表单并记住返回的表单. -1 关闭全部叠加表单
    public void openForm(int formId) {
        resetKeys();
        inputMode = 2;
        // formId -1 closes overlays one by one, each closeForm rebuilding its parent overlay.
        if (formId < 0) {
            while (overlayFormId >= 0) {
                closeForm();
            }
            return;
        }
        // For an overlay already in the open chain, overlays are closed down to it instead of
        // opening it twice. The walk stops after formParents.length steps, so a loop in
        // formParents cannot hang it.
        if (hasFormFlag(formId, 1)) {
            for (int top = overlayFormId, n = 0; top >= 0 && top != currentFormId && hasFormFlag(top, 1)
                    && n < formParents.length; top = formParents[top], n++) {
                if (top == formId) {
                    while (overlayFormId != formId) {
                        close(false);
                    }
                    return;
                }
            }
            saveFocus();
            // The overlay returns to whatever was on top, whether the base form or another
            // overlay.
            formParents[formId] = (byte) getTopFormId();
            overlayFormId = formId;
            build(formId);
            return;
        }
        // For a non-overlay form, every overlay is closed quietly without rebuilding, and the base
        // form is then replaced unless it is already shown.
        while (overlayFormId >= 0) {
            close(true);
        }
        if (formId != currentFormId) {
            int old = currentFormId;
            saveFocus();
            formParents[formId] = (byte) old;
            currentFormId = formId;
            build(formId);
            onFormClosed(old, 0);
        }
    }

    public void closeForm() {
        close(false);
    }

    private void close(boolean quiet) {
        // quiet skips rebuilding the parent overlay; openForm uses this when it is about to close
        // that parent as well.
        int formId = overlayFormId;
        if (formId < 0) {
            return;
        }
        saveFocus();
        int parent = formParents[formId];
        // The base tree is shown again until a parent overlay is rebuilt over it.
        form = screen;
        focus = null;
        // The parent stays open only if it is itself an overlay and differs from both this form
        // and the base; otherwise only the base form remains.
        overlayFormId = parent >= 0 && parent != currentFormId && parent != formId && hasFormFlag(parent, 1) ? parent : -1;
        if (overlayFormId >= 0 && !quiet) {
            build(overlayFormId);
        } else if (screen != null) {
            // On a quiet close or the last close, focus goes back to the base form's saved index.
            restoreFocus(screen, currentFormId);
        }
        onFormClosed(formId, 0);
    }

    // 丢弃底层表单的控件, 下一帧重建
    public void closeFormWidget() {
        screen = null;
        // With an overlay open it stays shown, and updateTick rebuilds the base underneath.
        if (overlayFormId < 0) {
            form = null;
            focus = null;
        }
    }

    private void build(int formId) {
        // Builds the form's template from column 0, then one child for each menu-item row whose
        // column 0 is formId and whose show condition, where 0 means always, passes.
        int forms = forms();
        int entries = Resources.getValue(formLayout, 0);
        int layoutTable = Resources.getValue(formLayout, 3);
        int templates = Resources.getValue(formLayout, 4);
        Widget root = new Widget();
        boolean top = formId == overlayFormId || overlayFormId < 0;
        // Building a base form under an open overlay, as updateTick does after closeFormWidget,
        // leaves top false, so the overlay keeps the display and the focus.
        if (formId != overlayFormId) {
            screen = root;
        }
        if (top) {
            form = root;
            focus = null;
        }
        root.loadTemplate(layoutTable, templates, Resources.getCell(forms, formId, 0));
        for (int row = 0; row < Resources.getHeight(entries); row++) {
            int condition = Resources.getCell(entries, row, 4);
            if (Resources.getCell(entries, row, 0) != formId || condition != 0 && !checkCondition(condition)) {
                continue;
            }
            Widget item = new Widget();
            int template = Resources.getCell(entries, row, 6);
            if (template >= 0) {
                item.loadTemplate(layoutTable, templates, template);
            } else {
                // Without a template, the item takes its layout from column 1 of the layout table.
                item.load(layoutTable, Resources.getCell(entries, row, 1));
            }
            item.entry = row;
            item.action = Resources.getCell(entries, row, 3);
            item.target = Resources.getCell(entries, row, 5);
            item.focusAction = Resources.getCell(entries, row, 7);
            // Items with an action or a target, where target -1 means none, can take focus.
            item.setFocusable(item.action != 0 || item.target != -1);
            int enable = Resources.getCell(entries, row, 8);
            // Enable condition 0 means always enabled.
            item.enabled = enable == 0 || checkCondition(enable);
            int text = Resources.getCell(entries, row, 2);
            if (text >= 0) {
                item.setLabel(text);
            }
            findContainer(root, item).add(item);
        }
        // Control 6 gets the form's title text from column 6.
        Widget title = root.find(6);
        if (title != null) {
            title.setText(Resources.getCell(forms, formId, 6));
        }
        onFormCreated(root, formId);
        int list = Resources.getCell(forms, formId, 3);
        if (list > 0) {
            onListCreated(root, list);
        }
        // Layout runs after the hooks, so rows they add are placed as well.
        root.layout(contentRect, this);
        onFormLayout(formId);
        if (top) {
            // Focus is restored only for the visible tree, so focus hooks never fire for a base
            // form built under an overlay.
            restoreFocus(root, formId);
        }
        // Column 4's open action runs last, after layout and focus.
        int open = Resources.getCell(forms, formId, 4);
        if (open != 0) {
            onAction(open);
        }
    }

    private Vector focusables(Widget root) {
        Vector list = new Vector();
        if (root != null) {
            root.collectFocusable(list);
        }
        return list;
    }

    private void saveFocus() {
        int top = getTopFormId();
        if (top >= 0 && focus != null) {
            // Stores the focused widget's index among the visible tree's focusables, or -1 if it
            // is no longer there, which restoreFocus reads back as index 0.
            formValues[top] = focusables(getRootWidget()).indexOf(focus);
        }
    }

    private void restoreFocus(Widget root, int formId) {
        Vector list = focusables(root);
        if (list.isEmpty()) {
            return;
        }
        int value = formValues[formId];
        // The saved index is overridden by a pending entry from selectFormItem (the last widget
        // with that entry wins) and clamped to the list; for example, saved 7 with 3 items focuses
        // item 2.
        int index = value >= 0 ? value : -1 - value;
        for (int i = 0; i < list.size(); i++) {
            if (formEntries[formId] >= 0 && ((Widget) list.elementAt(i)).entry == formEntries[formId]) {
                index = i;
            }
        }
        // The entry request is used once.
        formEntries[formId] = -1;
        setFocus((Widget) list.elementAt(MathUtil.clamp(index, 0, list.size() - 1)));
    }

    public void setFormValue(int formId, int value) {
        formValues[formId] = value;
        if (formId == getTopFormId() && getRootWidget() != null) {
            restoreFocus(getRootWidget(), formId);
        }
    }

    public int getFormSelection() {
        int index = focusables(getRootWidget()).indexOf(focus);
        // Index of the focus among focusables, or 0 when nothing is focused.
        return index < 0 ? 0 : index;
    }

    // 选中表单 formId 中由菜单项 entry 生成的项
    public void selectFormItem(int entry, int formId) {
        formEntries[formId] = entry;
        if (formId == getTopFormId() && getRootWidget() != null) {
            restoreFocus(getRootWidget(), formId);
        }
    }

    // 把一行放进表单的列表, 返回下一个位置
    public int addRow(Widget root, Widget row, int index) {
        // Goes through findContainer, so subclasses choose the parent widget.
        findContainer(root, row).insert(index, row);
        return index + 1;
    }

    private void setFocus(Widget widget) {
        // The old item's onBlur and blur action run before the new item's onFocus and focus
        // action, and then the view scrolls to it; setting the same widget again does nothing.
        Widget old = focus;
        if (widget == old) {
            return;
        }
        focus = widget;
        if (old != null) {
            onBlur(old);
            if (old.blurAction != 0) {
                onAction(old.blurAction);
            }
        }
        onFocus(widget);
        if (widget.focusAction != 0) {
            onAction(widget.focusAction);
        }
        scrollTo(widget);
    }

    private void scrollTo(Widget widget) {
        Widget root = getRootWidget();
        Rect box = widget.getBounds();
        // Scrolls only for the current focus of the visible tree.
        if (root == null || focus != widget) {
            return;
        }
        // Scrolls just enough to bring the bottom, then the top, into contentRect; for items
        // taller than the area, the top check wins.
        if (box.bottom - root.scroll > contentRect.bottom) {
            root.scroll = box.bottom - contentRect.bottom;
        }
        if (box.top - root.scroll < contentRect.top) {
            root.scroll = box.top - contentRect.top;
        }
    }

    private void scrollBy(Widget root, int dy) {
        // Scroll is clamped to 0 .. (tree bottom - content bottom), so a tree shorter than the
        // area cannot scroll.
        int max = root.getBounds().bottom - contentRect.bottom;
        root.scroll = MathUtil.clamp(root.scroll + dy, 0, Math.max(0, max));
    }

    private void layoutForms() {
        // Lays out both trees again and keeps the focus in view.
        if (screen != null) {
            screen.layout(contentRect, this);
        }
        if (form != screen && form != null) {
            form.layout(contentRect, this);
        }
        if (focus != null) {
            scrollTo(focus);
        }
    }

    private void press(Widget item) {
        // Disabled items ignore presses. The focus index is taken before onPress and the action,
        // which may rebuild the tree, and target -2 asks getListForm for the form using that
        // index.
        if (!item.isEnabled()) {
            return;
        }
        int index = focusables(getRootWidget()).indexOf(item);
        onPress(item);
        if (item.action != 0) {
            onAction(item.action);
        }
        int target = item.target == -2 ? getListForm(index) : item.target;
        if (target >= 0) {
            openForm(target);
        }
    }

    private void back() {
        // The form's back action in column 5 comes first; otherwise the overlay is closed;
        // otherwise the form slides back to its recorded parent. A base form with no parent
        // ignores back.
        int top = getTopFormId();
        int action = Resources.getCell(forms(), top, 5);
        if (action != 0) {
            onAction(action);
        } else if (overlayFormId >= 0) {
            closeForm();
        } else if (formParents[top] >= 0) {
            showScreen(formParents[top], -1);
        }
    }

    protected void processInput() {
        if (inputMode == 2) {
            processMenuInput();
        }
    }

    protected void processMenuInput() {
        Widget root = getRootWidget();
        if (root == null) {
            return;
        }
        Vector list = focusables(root);
        // Up or left keys (129 | 520) give -1, and down or right keys (8196 | 2050) give +1;
        // consumeKey clears the latch, so one press moves once.
        int step = consumeKey(129 | 520) ? -1 : consumeKey(8196 | 2050) ? 1 : 0;
        if (step != 0 && list.isEmpty()) {
            // A form with nothing focusable scrolls by two font-0 lines instead.
            scrollBy(root, step * Texts.getFontHeight(0) * 2);
        } else if (step != 0) {
            int index = list.indexOf(focus) + step;
            // Wraps around the list. With no focus, indexOf gives -1, so down goes to item 0 and
            // up to the item before the last.
            setFocus((Widget) list.elementAt((index + list.size()) % list.size()));
        }
        // FIRE, digit 5 or the left soft key presses the focused item.
        if (consumeKey(1040 | LEFT_SOFT) && focus != null) {
            press(focus);
        }
        // The right soft key or the clear key goes back.
        if (consumeKey(BACK_KEYS)) {
            back();
        }
    }

    protected boolean onPointer(int type, int x, int y) {
        Widget root = getRootWidget();
        Rect bar = softKeyBar();
        // A touch on the soft-key bar acts as the soft key on that half of the bar, fired on
        // release through simulateKey.
        if (inputMode == 2 && bar.contains(x, y)) {
            if (type == 3) {
                simulateKey(x < bar.getCenterX() ? -6 : -7);
            }
            return true;
        }
        if (root == null) {
            return false;
        }
        if (type == 1) {
            pointerY = y;
            // Hit testing is in tree coordinates, so the scroll is added to y.
            pressed = root.hit(x, y + root.scroll);
            if (pressed != null) {
                setFocus(pressed);
            }
            return pressed != null;
        }
        // A drag of more than 4 px scrolls a tree taller than the area and cancels the press.
        if (type == 2 && Math.abs(y - pointerY) > 4 && root.getBounds().bottom > contentRect.bottom) {
            scrollBy(root, pointerY - y);
            pointerY = y;
            pressed = null;
            return true;
        }
        Widget item = pressed;
        pressed = null;
        // A release presses the item only if it is still over the item that was pressed down.
        if (type == 3 && item != null && item.getBounds().contains(x, y + root.scroll)) {
            press(item);
            return true;
        }
        return false;
    }

    protected void updateTick() {
        // Rebuilds the base form dropped by closeFormWidget.
        if (screen == null && currentFormId >= 0) {
            build(currentFormId);
        }
        // When Widget.changed is set, both trees are laid out once and the flag is cleared.
        if (Widget.changed) {
            Widget.changed = false;
            layoutForms();
        }
        if (transition < 1024) {
            transition = Math.min(1024, transition + 128);
        }
    }

    protected void paintScene(Painter painter) {
    }

    protected synchronized void draw(Painter painter) {
        painter.setColor(0xFF000000);
        painter.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        paintScene(painter);
        if (screen != null) {
            // The base form is shifted by (1024 - transition)/1024 of the screen width in
            // direction; for example, width 240, transition 512 and direction 1 shift it 120 px.
            int shift = ((1024 - transition) * screenWidth >> 10) * direction;
            painter.translate(shift, 0);
            paintForm(painter, screen, 0);
            painter.translate(-shift, 0);
        }
        if (form != screen && form != null) {
            paintForm(painter, form, 1);
        }
        int left = -1;
        int right = -1;
        int top = getTopFormId();
        // Left shows OK when menu input is active and something is focused. Right shows Menu in
        // control mode 2, Cancel with an overlay open, and otherwise Back only when back() would
        // do something.
        if (controlMode != 0 && top >= 0) {
            left = inputMode == 2 && focus != null ? labelOk : -1;
            right = controlMode == 2 ? labelMenu : overlayFormId >= 0 ? labelCancel
                    : formParents[top] >= 0 || Resources.getCell(forms(), top, 5) != 0 ? labelBack : -1;
        }
        painter.getGraphics().setFont(Texts.getFont(0));
        Rect bar = softKeyBar();
        if (left >= 0 || right >= 0) {
            painter.setColor(0xC0000000);
            painter.fillRect(bar.left, bar.top, bar.getWidth(), bar.getHeight());
            painter.setColor(0xFFFFFFFF);
            if (left >= 0) {
                painter.drawString(Texts.get(left), bar.left + 2, bar.bottom - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (right >= 0) {
                painter.drawString(Texts.get(right), bar.right - 2, bar.bottom - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (hintText >= 0 && System.currentTimeMillis() < hintEnd) {
            String hint = Texts.get(hintText);
            int width = Texts.getFont(0).stringWidth(hint) + 8;
            int height = Texts.getFontHeight(0) + 4;
            painter.setColor(0xC0000000);
            // screenWidth - width >> 1 parses as (screenWidth - width) >> 1, which centres the
            // box.
            painter.fillRect(screenWidth - width >> 1, contentRect.getCenterY() - height / 2, width, height);
            painter.setColor(0xFFFFFFFF);
            painter.drawString(hint, screenWidth >> 1, contentRect.getCenterY() - height / 2 + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 软键条: 表单的页脚在屏幕内时在页脚里, 否则在屏幕底部
    private Rect softKeyBar() {
        Rect bar = new Rect();
        Widget root = getRootWidget();
        Widget footer = root == null ? null : findFooter(root);
        if (footer != null) {
            bar.copyFrom(footer.getBounds());
            // Footer bounds are in tree coordinates, so they are shifted by the scroll.
            bar.move(0, -root.scroll);
        }
        if (footer == null || bar.top < contentRect.top || bar.bottom > getScreenHeight()) {
            // Falls back to the bottom strip that onSizeChanged keeps free below contentRect.
            bar.set(0, contentRect.bottom, screenWidth, getScreenHeight() - contentRect.bottom);
        }
        return bar;
    }

    private void paintForm(Painter painter, Widget root, int layer) {
        // Paints in tree coordinates and outlines the focus only on the visible tree; the last
        // step undoes the translation.
        painter.translate(0, -root.scroll);
        paintBackground(painter, root, layer);
        root.paint(painter, this);
        if (focus != null && root == getRootWidget()) {
            Rect box = focus.getBounds();
            painter.setColor(0xFFEBA50A);
            painter.drawRect(box.left, box.top, box.getWidth(), box.getHeight());
        }
        painter.translate(0, root.scroll);
    }

    // 子类钩子
    protected void onFormCreated(Widget root, int formId) {
    }

    protected void onListCreated(Widget root, int listId) {
    }

    protected void onFormLayout(int formId) {
    }

    protected void onFormClosed(int formId, int keyId) {
    }

    protected void onFocus(Widget widget) {
    }

    protected void onBlur(Widget widget) {
    }

    protected void onPress(Widget widget) {
    }

    protected void paintBackground(Painter painter, Widget root, int layer) {
    }

    protected Widget findContainer(Widget root, Widget item) {
        // By default every item goes straight under the root.
        return root;
    }

    protected Widget findFooter(Widget root) {
        // No footer by default, so the soft-key bar stays in the bottom strip.
        return null;
    }

    protected int getListForm(int itemIndex) {
        // -1 means no form, so a -2 target opens nothing by default.
        return -1;
    }
}
