/*
 * Shows a modal Android dialog built from its parameters. When IsWaitingMessage is set it is a
 * progress dialog; otherwise it is an alert with up to three buttons taken from its TitledAction
 * children, plus an optional cancel button. AlertOperation drives it through show, dismiss and
 * updateProgress, and the cancel label is a static value shared by every alert. At show time the
 * runner captures the current stack parameters, and a later button click runs the matching
 * action's source inside a stack call built from them. The factory appends defaults (cancel button
 * on, indicator type, no waiting message) to the base data before building each runner.
 */
package led.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataParser;
import led.core.LedDataSource;
import led.core.LedList.ValueList;
import led.core.LedReporter;
import led.core.Context2;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.gui.TitledAction.TitledActionInstance;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class Alert extends InstanceFactory
{

	public static class AlertDialogRunner extends ScopedElement
	{
		AlertDialog dialog;
		ProgressDialog progressDialog;
		
		
		/**
		 * These hold the raw parameter objects, each fetched by getParam on first read and
		 * resolved again with the current resolver every time.
		 */
		private Object typeData;
		private Object titleData;
		private Object messageData;
		private Object addCancelButtonData;
		private Object isWaitingMessageData;
		
		private ValueList<TitledActionInstance> actions;

		public AlertDialogRunner(InstanceFactory factory, LedData baseData, Instance parentScope)
		{
			super(factory, baseData, parentScope);
		}

		public LedData getType(ValueResolver resolver)
		{
			if (typeData == null)typeData = getParam("Type");
			return resolveData(typeData, resolver);
		}
		
		public String getTypeName()
		{
			return resolveStringValue(getType(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Type");
		}
		
		/**
		 * The type Indicator, compared case-insensitively, selects a spinner; any other type gives
		 * a horizontal bar.
		 */
		public boolean isIndicator()
		{
			return getTypeName().equalsIgnoreCase("Indicator");
		}
		
		public LedData getTitleData(ValueResolver resolver)
		{
			if (titleData == null)titleData = getParam("Title");
			return resolveData(titleData, resolver);
		}
		
		public String getTitle()
		{
			return resolveStringValue(getTitleData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Title");
		}
		
		public LedData getMessageData(ValueResolver resolver)
		{
			if (messageData == null)messageData = getParam("Message");
			return resolveData(messageData, resolver);
		}
		
		public String getMessage()
		{
			return resolveStringValue(getMessageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Message");
		}

		
		public LedData getAddCancelButtonData(ValueResolver resolver)
		{
			if (addCancelButtonData == null)addCancelButtonData = getParam("AddCancelButton");
			return resolveData(addCancelButtonData, resolver);
		}
		
		public boolean isAddCancelButton()
		{
			return resolveBoolean(getAddCancelButtonData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AddCancelButton");
		}
		
		public LedData getIsWaitingMessageData(ValueResolver resolver)
		{
			if (isWaitingMessageData == null)isWaitingMessageData = getParam("IsWaitingMessage");
			return resolveData(isWaitingMessageData, resolver);
		}
		
		public boolean isWaitingMessage()
		{
			return resolveBoolean(getIsWaitingMessageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "IsWaitingMessage");
		}
		
		/**
		 * The TitledAction children are resolved once and cached. Their order decides which dialog
		 * button each action gets.
		 */
		public ValueList<TitledActionInstance> getActions()
		{
			if (actions == null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<TitledActionInstance> lst = (ArrayList<TitledActionInstance>) FileUtil.cast(resolveInstances("led.gui.TitledAction", "TitledAction"));
				actions = new ValueList<TitledActionInstance>(lst);
			}
			return actions;
		}
		
		@Override
		public Match getMatchFor(String path)
		{
			// Only the TitledAction path matches, and it returns every action as a list.
			if ("TitledAction".equals(path))
			{
				ArrayList<Object> objects = new ArrayList<Object>();
				for (Instance act : getActions())
				{
					objects.add(act);
				}
				return new SimpleMatch(objects, true);
			}
			else return SimpleMatch.empty();
		}

		
		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> children = new ArrayList<Object>();
			for (Instance act : getActions())
			{
				children.add(act);
			}
			return children;
		}
		
		// Index of the cancel button; -1 while a progress dialog is shown
		int buttonIndex;
		
		public void show()
		{
			// Returns at once while a dialog is still referenced, so a second show does nothing
			// until dismiss or a button click clears the field.
			if (dialog != null)
				return;
			// The title and message are XML-unescaped before display and are used by both kinds of
			// dialog.
			String title = StringUtil.unescapeXml(getTitle());
			String message = StringUtil.unescapeXml(getMessage());
			AlertDialog.Builder builder = new AlertDialog.Builder(GuiGlobals.getMainFrame().getContext());
			
			builder.setMessage(message).setTitle(title);
			buttonIndex = -1;
			if (isWaitingMessage())
			{
				progressDialog = new ProgressDialog(GuiGlobals.getMainFrame().getContext());
				progressDialog.setMessage(message);
				progressDialog.setTitle(title);
				progressDialog.setProgressStyle(isIndicator()?ProgressDialog.STYLE_SPINNER:ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				dialog= progressDialog;
			}
			else
			{ 
				ValueList<TitledActionInstance> actionList = getActions();
				// Buttons fill the positive, neutral and negative slots in action order, and
				// buttonIndex ends one past the last action. Example: two actions get indices 0
				// and 1 and leave buttonIndex at 2, which the cancel button then takes.
				buttonIndex = 0;
				
				if (actionList.size()>0)
				{
					final int index = buttonIndex++;
					builder.setPositiveButton(actionList.get(index).getTitle(), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onButtonClicked(dialog, index);

						}
					});
				}
				if (actionList.size()>1)
				{
					final int index = buttonIndex++;
					builder.setNeutralButton(actionList.get(index).getTitle(), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onButtonClicked(dialog, index);

						}
					});
				}
				if (actionList.size()>2)
				{
					final int index = buttonIndex++;
					builder.setNegativeButton(actionList.get(index).getTitle(), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onButtonClicked(dialog, index);

						}
					});
				}
				// The cancel button appears only while the negative slot is free, that is with
				// fewer than three actions. Its label is read from the shared static text at show
				// time.
				if (actionList.size()<3 && isAddCancelButton())
				{
					final int index = buttonIndex;
					builder.setNegativeButton(cancelBtnTxt, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onButtonClicked(dialog, index);

						}
					});
				}
				dialog = builder.create();
			}
			// The back key and touches outside cannot close the dialog, so it goes away only
			// through a button or dismiss.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// The parameters on top of the stack are kept now so that a later button click runs
			// its action in the same parameter context.
			defaults=getRuntime().getContextStack().peekParam();
		}
		
		public void dismiss()
		{
			// Clearing the field lets the next show build a fresh dialog.
			if (dialog != null)
			{
				dialog.dismiss();
				dialog=null;
			}
		}

		LedData defaults;
		public void onButtonClicked(DialogInterface dialog, int btnNum)
		{
			// Android closes an alert after any button click, so the field is cleared to allow a
			// later show.
			this.dialog=null;
			// The cancel button's index equals buttonIndex, so cancel runs no action; any other
			// index picks the action at that position.
			if (btnNum != buttonIndex)
			{
				ValueList<TitledActionInstance> actionList = getActions();
				TitledActionInstance action = actionList.get(btnNum);
				
				// The action runs inside a stack call on the captured parameters. The finally
				// block ends the call even if the action throws, and the captured parameters are
				// dropped afterwards.
				Context2 store = getRuntime().beginStackCall(defaults, true);
				try
				{
					LedDataSource source = action.getAction();
					if (source != null)
						source.getData2();
				}
				finally
				{
					getRuntime().endStackCall(store);
				}
				defaults=null;
			}
		}
		
		/**
		 * Precondition: a waiting-message show must already have created progressDialog. The
		 * double is truncated, so 42.7 sets 42.
		 */
		public void updateProgress(double val)
		{
			progressDialog.setProgress((int) val);
		}

	}


	/**
	 * This label is shared by every alert and read each time a dialog is built, so a change
	 * affects only dialogs shown afterwards.
	 */
	public static String cancelBtnTxt="Cancel";
	public static void setCancelButtonText(String s)
	{
		cancelBtnTxt=s;
	}
	
	private LedData defaults;
	public Alert()
	{
		try
		{
			// If parsing fails, the exception is reported and defaults stays null.
			defaults = LedDataParser.parseXml("<Defaults AddCancelButton=\"Y\" Type=\"Indicator\" IsWaitingMessage=\"N\"/>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	

	@Override
	public Instance instantiate(LedData baseData, Instance parentScope)
	{
		// The parsed defaults are appended as a child of the base data before the runner is built
		// and initialized.
		LedData data = baseData.appendChild(defaults);
		AlertDialogRunner instance = new AlertDialogRunner(this, data, parentScope);
		instance.initialize();
		return instance;
	}

}
