/*
 * Wraps AlertDialog.Builder behind its own fluent builder. LSDialog.Builder only records settings,
 * and the private LSDialog constructor copies them into a platform builder. Along the way it
 * chooses a string over a resource id for the title and message, and an item array over an adapter
 * for the choices. It also maps one or two button labels to the positive and negative buttons.
 * show() then creates and displays the dialog and can center the message text afterwards.
 */
package ru.talvinex.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface.OnClickListener
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ListAdapter
import android.widget.TextView
import ru.talvinex.R

/**
 * Only Builder.create and Builder.show construct this class, and each call makes a fresh platform
 * builder from the Builder's current fields.
 */
class LSDialog private constructor(builder: LSDialog.Builder) {

    val dialogBuilder: AlertDialog.Builder
    /**
     * Kept so that show() can center the message, which is only possible on the view once the
     * dialog is displayed.
     */
    val isCenter: Boolean

    init {
        isCenter = builder.isCenter

        // Создаём диалог
        dialogBuilder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            // Below Lollipop the platform's default dialog theme is used; from Lollipop on, the
            // app's LSAlertDialog style is used.
            AlertDialog.Builder(builder.context)
        else
            AlertDialog.Builder(builder.context, R.style.LSAlertDialog)

        // Возможность отмены
        dialogBuilder.setCancelable(builder.isCancelable)

        // Заголовок
        val title = builder.title
        val titleInt = builder.titleInt
        // A text title takes precedence, and titleInt is used only when no string was given. So
        // calling both title overloads keeps the string.
        if (title != null)
            dialogBuilder.setTitle(title)
        else
            if (titleInt != 0) // id=0 бессмысленный
                dialogBuilder.setTitle(titleInt)

        // Сообщение
        val text = builder.text
        val textInt = builder.textInt
        // The message follows the same precedence as the title: text over textInt.
        if (text != null)
            dialogBuilder.setMessage(text)
        else
            if (textInt != 0) // id=0 бессмысленный
                dialogBuilder.setMessage(textInt)

        // Содержимое
        val view = builder.view
        if (view != null)
            dialogBuilder.setView(view)

        // Выбор из вариантов
        val choices = builder.choices
        val adapter = builder.adapter
        // An item array wins over an adapter if both were supplied. The default choiceIndex of -1
        // leaves no item preselected.
        if (choices != null)
            dialogBuilder.setSingleChoiceItems(choices, builder.choiceIndex, builder.choiceHandler)
        else
            if (adapter != null)
                dialogBuilder.setSingleChoiceItems(adapter, builder.choiceIndex, builder.choiceHandler)

        // Кнопки
        val buttons = builder.buttons
        val buttonsInt = builder.buttonsInt
        // With no buttons configured, a single OK button wired to positiveHandler is added, so a
        // default dialog still has a button.
        if (buttons == null && buttonsInt == null) {
            dialogBuilder.setPositiveButton(android.R.string.ok, builder.positiveHandler) // Добавим OK
        } else {
            // String labels take precedence over resource ids. For example, two string labels give
            // a count of 2. A count other than 1 or 2 adds no buttons at all.
            val count = buttons?.size ?: buttonsInt?.size
            if (count == 1) {
                // Одна кнопка-ОК
                if (buttons != null)
                    dialogBuilder.setPositiveButton(buttons[0], builder.positiveHandler)
                else
                    dialogBuilder.setPositiveButton(buttonsInt!![0], builder.positiveHandler)
            } else
                if (count == 2) {
                    // Две кнопки - Да/Нет
                    if (buttons != null) {
                        // The first label becomes the positive button, handled by positiveHandler;
                        // the second becomes the negative button, handled by negativeHandler.
                        dialogBuilder.setPositiveButton(buttons[0], builder.positiveHandler)
                        dialogBuilder.setNegativeButton(buttons[1], builder.negativeHandler)
                    } else {
                        dialogBuilder.setPositiveButton(buttonsInt!![0], builder.positiveHandler)
                        dialogBuilder.setNegativeButton(buttonsInt[1], builder.negativeHandler)
                    }
                }
        }

    }

    /**
     * Each call creates a new AlertDialog from the stored builder and shows it before any
     * centering is applied.
     */
    fun show(): AlertDialog {
        // Create dialog
        val dialog = dialogBuilder.create()

        // Show it
        if (dialog != null) {
            dialog.show()
        }

        // If need messages to center
        if (isCenter) {
            // The message TextView is looked up only after show(). If it is not found or is not a
            // TextView, the gravity change is skipped.
            val message = dialog?.findViewById<View>(android.R.id.message) as? TextView
            message?.gravity = Gravity.CENTER
        }

        // Return created dialog
        return dialog

    }

    /**
     *
     * Строитель диалога
     *
     */

    class Builder {

        val context: Context
        /**
         * Unlike the other fields, view can be set directly as well as through view().
         */
        var view: View? = null
        /**
         * These fields have a public getter and a private setter. They are written only by the
         * chained methods below and read by the LSDialog constructor.
         */
        var title: String? = null
            private set
        var titleInt: Int = 0
            private set
        var text: String? = null
            private set
        var textInt: Int = 0
            private set
        var positiveHandler: OnClickListener? = null
            private set
        var negativeHandler: OnClickListener? = null
            private set
        var isCancelable: Boolean = true
            private set
        var isCenter: Boolean = false
            private set
        var buttons: Array<String>? = null
            private set
        var buttonsInt: IntArray? = null
            private set
        var choices: Array<String>? = null
            private set
        var choiceIndex: Int = -1
            private set
        var choiceHandler: OnClickListener? = null
            private set
        var adapter: ListAdapter? = null
            private set

        constructor(context: Context) {
            this.context = context
        }

        /**
         * Обработчик нажатия кнопки Yes/OK
         */
        fun positiveHandler(handler: OnClickListener?): Builder {
            positiveHandler = handler
            return this
        }

        /**
         * Обработчик нажатия кнопки No/Cancel
         */
        fun negativeHandler(handler: OnClickListener?): Builder {
            negativeHandler = handler
            return this
        }

        /**
         * Заголовок
         */
        fun title(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Заголовок
         */
        fun title(title: Int): Builder {
            this.titleInt = title
            return this
        }

        /**
         * Сообщение
         */
        fun message(text: String?): Builder {
            this.text = text
            return this
        }

        /**
         * Сообщение
         */
        fun message(text: Int): Builder {
            this.textInt = text
            return this
        }

        /**
         * Кнопки
         */
        fun buttons(btns: Array<String>): Builder {
            this.buttons = btns
            return this
        }

        /**
         * Кнопки
         */
        fun buttons(vararg btns: Int): Builder {
            // The vararg ids arrive as an IntArray in call order, so buttons(a, b) makes a the
            // positive button and b the negative one.
            this.buttonsInt = btns
            return this
        }

        /**
         * Своё содержимое
         */
        fun view(view: View): Builder {
            this.view = view
            return this
        }

        /**
         * Включить отмену диалога
         */
        fun cancelable(cancelable: Boolean): Builder {
            this.isCancelable = cancelable
            return this
        }

        /**
         * Выровнять по центру
         */
        fun center(isCenter: Boolean): Builder {
            this.isCenter = isCenter
            return this
        }

        /**
         * Варианты выбора
         */
        fun choice(choices: Array<String>, idx: Int, handler: OnClickListener?): Builder {
            // Both choice overloads share choiceIndex and choiceHandler, so the index and handler
            // from the later call are the ones applied.
            this.choices = choices
            this.choiceIndex = idx
            this.choiceHandler = handler
            return this
        }

        fun choice(adapter: ListAdapter, idx: Int, handler: OnClickListener?): Builder {
            this.adapter = adapter
            choiceIndex = idx
            choiceHandler = handler
            return this
        }

        /**
         * Создаем диалог
         */
        fun create(): AlertDialog {
            // This builds the dialog without showing it, so the center option has no effect here;
            // only show() applies it.
            return LSDialog(this).dialogBuilder.create()
        }

        /**
         * Сразу показываем диалог
         */
        fun show(): AlertDialog {
            return LSDialog(this).show()
        }

    }

}
