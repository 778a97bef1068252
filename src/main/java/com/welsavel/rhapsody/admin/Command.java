package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.admin.commands.AddCommandForRoleCommand;
import com.welsavel.rhapsody.admin.commands.AddCommandForUserCommand;
import com.welsavel.rhapsody.admin.commands.AddCryptoKeyCommand;
import com.welsavel.rhapsody.admin.commands.AddDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.AddDefinitionToRouteCommand;
import com.welsavel.rhapsody.admin.commands.AddInputCommPointForRouteCommand;
import com.welsavel.rhapsody.admin.commands.AddOutgoingMsgToTrackForRouteCommand;
import com.welsavel.rhapsody.admin.commands.AddOutputCommPointForRouteCommand;
import com.welsavel.rhapsody.admin.commands.AddPrivateKeyCommand;
import com.welsavel.rhapsody.admin.commands.AddResponseMsgToTrackForRouteCommand;
import com.welsavel.rhapsody.admin.commands.AddRoleForUserCommand;
import com.welsavel.rhapsody.admin.commands.AddRouteToTrackCommand;
import com.welsavel.rhapsody.admin.commands.AddSchemeCommand;
import com.welsavel.rhapsody.admin.commands.AddTrustedCertCommand;
import com.welsavel.rhapsody.admin.commands.AddUserCommand;
import com.welsavel.rhapsody.admin.commands.BrowseQueueCommand;
import com.welsavel.rhapsody.admin.commands.CheckInDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.CheckOutDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.ClearCheckOutDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.ClearFirstFilterOnRouteCommand;
import com.welsavel.rhapsody.admin.commands.ConfigureCommunicationPointCommand;
import com.welsavel.rhapsody.admin.commands.ConfigureFilterCommand;
import com.welsavel.rhapsody.admin.commands.DefinePropertyForRouteCommand;
import com.welsavel.rhapsody.admin.commands.DeleteAllDefinitionsCommand;
import com.welsavel.rhapsody.admin.commands.DeleteCommunicationPointCommand;
import com.welsavel.rhapsody.admin.commands.DeleteConfigFileCommand;
import com.welsavel.rhapsody.admin.commands.DeleteCryptoKeyCommand;
import com.welsavel.rhapsody.admin.commands.DeleteDefinedPropertyFromRouteCommand;
import com.welsavel.rhapsody.admin.commands.DeleteDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.DeleteDefinitionFromRouteCommand;
import com.welsavel.rhapsody.admin.commands.DeleteFilterCommand;
import com.welsavel.rhapsody.admin.commands.DeleteMessageCommand;
import com.welsavel.rhapsody.admin.commands.DeletePrivateKeyCommand;
import com.welsavel.rhapsody.admin.commands.DeleteResentMessageCommand;
import com.welsavel.rhapsody.admin.commands.DeleteRouteCommand;
import com.welsavel.rhapsody.admin.commands.DeleteRouteToTrackCommand;
import com.welsavel.rhapsody.admin.commands.DeleteTrackCommand;
import com.welsavel.rhapsody.admin.commands.DeleteTrustedCertCommand;
import com.welsavel.rhapsody.admin.commands.DownloadConfigFileCommand;
import com.welsavel.rhapsody.admin.commands.FireEventCommand;
import com.welsavel.rhapsody.admin.commands.GenerateCryptoKeyCommand;
import com.welsavel.rhapsody.admin.commands.GetAllIconsCommand;
import com.welsavel.rhapsody.admin.commands.GetAllMessageCountsCommand;
import com.welsavel.rhapsody.admin.commands.GetAllSchemesCommand;
import com.welsavel.rhapsody.admin.commands.GetCertificateChainCommand;
import com.welsavel.rhapsody.admin.commands.GetCollectorTypePropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetCommPointTypesCommand;
import com.welsavel.rhapsody.admin.commands.GetCommPointTypesWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.GetCommPointWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.GetCommandsCommand;
import com.welsavel.rhapsody.admin.commands.GetCommandsForRoleCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointInfoCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointPropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointPropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointTypePropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointTypePropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetCommunicationPointsCommand;
import com.welsavel.rhapsody.admin.commands.GetConfigFilesCommand;
import com.welsavel.rhapsody.admin.commands.GetCryptoKeyCommand;
import com.welsavel.rhapsody.admin.commands.GetDBConfig;
import com.welsavel.rhapsody.admin.commands.GetDefinitionConfigCommand;
import com.welsavel.rhapsody.admin.commands.GetEnginePropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetEnginePropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetEventsCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterInfoCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterManagerConfigCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterPropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterPropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterTypePropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterTypePropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterTypesCommand;
import com.welsavel.rhapsody.admin.commands.GetFilterTypesWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.GetFiltersForRouteCommand;
import com.welsavel.rhapsody.admin.commands.GetFirstFilterOnRouteCommand;
import com.welsavel.rhapsody.admin.commands.GetInputCommPointsForRouteCommand;
import com.welsavel.rhapsody.admin.commands.GetLastModifiedConfigFileCommand;
import com.welsavel.rhapsody.admin.commands.GetLicenseInfoCommand;
import com.welsavel.rhapsody.admin.commands.GetMessageCountCommand;
import com.welsavel.rhapsody.admin.commands.GetOutputCommPointsForRouteCommand;
import com.welsavel.rhapsody.admin.commands.GetPrivateKeyCommand;
import com.welsavel.rhapsody.admin.commands.GetRolesCommand;
import com.welsavel.rhapsody.admin.commands.GetRolesForUserCommand;
import com.welsavel.rhapsody.admin.commands.GetRoutePropertyCommand;
import com.welsavel.rhapsody.admin.commands.GetRoutePropertyNamesCommand;
import com.welsavel.rhapsody.admin.commands.GetRouteWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.GetRoutesCommand;
import com.welsavel.rhapsody.admin.commands.GetSchemeCommand;
import com.welsavel.rhapsody.admin.commands.GetSessionIDCommand;
import com.welsavel.rhapsody.admin.commands.GetStoredMessageCommand;
import com.welsavel.rhapsody.admin.commands.GetSystemVariablesCommand;
import com.welsavel.rhapsody.admin.commands.GetSystemVariablesConfigValues;
import com.welsavel.rhapsody.admin.commands.GetTotalWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.GetTrustedCertCommand;
import com.welsavel.rhapsody.admin.commands.GetTrustedCertificateLdapInfoCommand;
import com.welsavel.rhapsody.admin.commands.GetUserDatabaseCommand;
import com.welsavel.rhapsody.admin.commands.GetUsersCommand;
import com.welsavel.rhapsody.admin.commands.HaltCommunicationPointCommand;
import com.welsavel.rhapsody.admin.commands.HaltEngineCommand;
import com.welsavel.rhapsody.admin.commands.HaltRouteCommand;
import com.welsavel.rhapsody.admin.commands.HelpCommand;
import com.welsavel.rhapsody.admin.commands.HoldMessageCommand;
import com.welsavel.rhapsody.admin.commands.ListCryptoKeysCommand;
import com.welsavel.rhapsody.admin.commands.ListPrivateKeysCommand;
import com.welsavel.rhapsody.admin.commands.ListTrustedCertsCommand;
import com.welsavel.rhapsody.admin.commands.LoadFilterManagerConfigCommand;
import com.welsavel.rhapsody.admin.commands.MakeCommunicationPointCommand;
import com.welsavel.rhapsody.admin.commands.MakeFilterCommand;
import com.welsavel.rhapsody.admin.commands.MakeRouteCommand;
import com.welsavel.rhapsody.admin.commands.ModifyMessageTrackingPropertyForRouteCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseChangedMessageCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseCommPointTypesWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseCommPointWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseFilterTypesWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseMessageCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseRouteWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.ReleaseTotalWritePermissionCommand;
import com.welsavel.rhapsody.admin.commands.ReloadModules;
import com.welsavel.rhapsody.admin.commands.RemoveAllSchemesCommand;
import com.welsavel.rhapsody.admin.commands.RemoveCommandForRoleCommand;
import com.welsavel.rhapsody.admin.commands.RemoveCommandForUserCommand;
import com.welsavel.rhapsody.admin.commands.RemoveInputCommPointForRouteCommand;
import com.welsavel.rhapsody.admin.commands.RemoveOutgoingMsgToTrackForRouteCommand;
import com.welsavel.rhapsody.admin.commands.RemoveOutputCommPointForRouteCommand;
import com.welsavel.rhapsody.admin.commands.RemoveResponseMsgToTrackForRouteCommand;
import com.welsavel.rhapsody.admin.commands.RemoveRoleForUserCommand;
import com.welsavel.rhapsody.admin.commands.RemoveSchemeCommand;
import com.welsavel.rhapsody.admin.commands.RemoveUserCommand;
import com.welsavel.rhapsody.admin.commands.RenameConfigFileCommand;
import com.welsavel.rhapsody.admin.commands.ReplaceDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.ResendChangedMessageCommand;
import com.welsavel.rhapsody.admin.commands.ResendMessageCommand;
import com.welsavel.rhapsody.admin.commands.ResetMessageCountCommand;
import com.welsavel.rhapsody.admin.commands.SaveFilterManagerConfigCommand;
import com.welsavel.rhapsody.admin.commands.SetCommPointsForRoute;
import com.welsavel.rhapsody.admin.commands.SetCommunicationPointPropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetCommunicationPointTypePropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetEnginePropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetFilterPropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetFilterTypePropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetFirstFilterOnRouteCommand;
import com.welsavel.rhapsody.admin.commands.SetPasswordCommand;
import com.welsavel.rhapsody.admin.commands.SetPasswordForUserCommand;
import com.welsavel.rhapsody.admin.commands.SetRoutePropertyCommand;
import com.welsavel.rhapsody.admin.commands.SetSessionTimeoutCommand;
import com.welsavel.rhapsody.admin.commands.SetSystemVariablesCommand;
import com.welsavel.rhapsody.admin.commands.SetSystemVariablesConfigValues;
import com.welsavel.rhapsody.admin.commands.StartCommandSourceCommand;
import com.welsavel.rhapsody.admin.commands.StartCommunicationPointCommand;
import com.welsavel.rhapsody.admin.commands.StartRouteCommand;
import com.welsavel.rhapsody.admin.commands.UndeleteMessageCommand;
import com.welsavel.rhapsody.admin.commands.UndoCheckOutDefinitionCommand;
import com.welsavel.rhapsody.admin.commands.UpdateCertificateLdapInfoCommand;
import com.welsavel.rhapsody.admin.commands.UpdateLicenseCommand;
import com.welsavel.rhapsody.admin.commands.UpdateSchemeCommand;
import com.welsavel.rhapsody.admin.commands.UploadConfigFileCommand;
import com.welsavel.rhapsody.admin.commands.ViewFilterLogCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>This class represents a command to the admin server. The commands
 * are listed here so that they can be looked up from the command list
 * later.</p>
 *
 * <p>A <code>Command</code> object is an instance of a command with an
 * associated set of parameters and an Administration Session.</p>
 */
public class Command
{
	/**
	 * The byte value used to escape control characters. ESCAPE_SEQUENCE is
	 * the ASCII code for '%'. When a control character (one which
	 * has meaning to the command parser) is to be part of a literal string it
	 * must be noted such that the character is not interpreted as a command. To
	 * use a control character in a string, it must be preceded by the ESCAPE_SEQUENCE 
	 * character in the stream.
	 */
	public static final byte ESCAPE_SEQUENCE = 0x25;

	/**
	 * The character that represents the parameter separator. The parameter separator
	 * is used to split the command from the parameters, as well as to split the
	 * parameters from each other. PARAMETER_SEPARATOR is the ASCII code for ':'.
	 */
	public static final byte PARAMETER_SEPARATOR = 0x3A;

	/**
	 * The character that represents that the next parameter is binary.  BINARY_INDICATOR 
	 * is represented by 0xFF.  If a parameter starts with 0xFF, then interpret this param as 
	 * binary instead of a string.  0xFF is invalid as a first character in UTF-8.
	 */
	public static final byte BINARY_INDICATOR = (byte)0xFF;
	
	/**
	 * The list of commands available, in help system order.
	 * The order placed here is the order in the help system, and setting this
	 * array up will enable a command to be used.
	 */
	public static CommandType[] commandList = {
	  new HelpCommand(),
	  new GetEventsCommand(),
	  new FireEventCommand(),
	  new GetAllIconsCommand(),
	  new MakeFilterCommand(),
	  new DeleteFilterCommand(),
	  new ConfigureFilterCommand(),
	  new GetFilterPropertyNamesCommand(),
	  new GetFilterPropertyCommand(),
	  new GetFilterInfoCommand(),
	  new SetFilterPropertyCommand(),
	  new GetFilterTypePropertyNamesCommand(),
	  new GetFilterTypePropertyCommand(),
	  new SetFilterTypePropertyCommand(),
	  new GetCollectorTypePropertyCommand(),
	  new MakeRouteCommand(),
	  new DeleteRouteCommand(),
	  new StartRouteCommand(),
	  new HaltRouteCommand(),
	  new GetRoutePropertyNamesCommand(),
	  new GetRoutePropertyCommand(),
	  new SetRoutePropertyCommand(),
	  new ResetMessageCountCommand(),
	  new GetMessageCountCommand(),
	  new GetAllMessageCountsCommand(),
	  new GetFiltersForRouteCommand(),
	  new GetInputCommPointsForRouteCommand(),
	  new AddInputCommPointForRouteCommand(),
	  new RemoveInputCommPointForRouteCommand(),
	  new GetOutputCommPointsForRouteCommand(),
	  new AddOutputCommPointForRouteCommand(),
	  new RemoveOutputCommPointForRouteCommand(),
	  new SetCommPointsForRoute(),
	  new GetFirstFilterOnRouteCommand(),
	  new SetFirstFilterOnRouteCommand(),
	  new ClearFirstFilterOnRouteCommand(),
	  new GetCommunicationPointTypePropertyNamesCommand(),
	  new GetCommunicationPointTypePropertyCommand(),
	  new SetCommunicationPointTypePropertyCommand(),
	  new MakeCommunicationPointCommand(),
	  new DeleteCommunicationPointCommand(),
	  new StartCommunicationPointCommand(),
	  new HaltCommunicationPointCommand(),
	  new ConfigureCommunicationPointCommand(),
	  new GetCommunicationPointPropertyNamesCommand(),
	  new GetCommunicationPointPropertyCommand(),
	  new GetCommunicationPointInfoCommand(),
	  new SetCommunicationPointPropertyCommand(),
	  new GetRoutesCommand(),
	  new GetCommunicationPointsCommand(),
	  new GetFilterTypesCommand(),
	  new GetCommPointTypesCommand(),
	  new GetEnginePropertyNamesCommand(),
	  new GetEnginePropertyCommand(),
	  new SetEnginePropertyCommand(),
	  new GetTotalWritePermissionCommand(),
	  new GetFilterTypesWritePermissionCommand(),
	  new GetCommPointTypesWritePermissionCommand(),
	  new GetRouteWritePermissionCommand(),
	  new GetCommPointWritePermissionCommand(),
	  new ReleaseTotalWritePermissionCommand(),
	  new ReleaseFilterTypesWritePermissionCommand(),
	  new ReleaseCommPointTypesWritePermissionCommand(), 
	  new ReleaseRouteWritePermissionCommand(),
	  new ReleaseCommPointWritePermissionCommand(),
	  new SaveFilterManagerConfigCommand(),
	  new LoadFilterManagerConfigCommand(),
	  new GetFilterManagerConfigCommand(),
	  new ViewFilterLogCommand(),
	  new StartCommandSourceCommand(),
	  new SetSessionTimeoutCommand(),
	  new GetSessionIDCommand(),
	  new AddUserCommand(),
	  new SetPasswordCommand(),
	  new SetPasswordForUserCommand(),
	  new AddRoleForUserCommand(),
	  new AddCommandForUserCommand(),
	  new AddCommandForRoleCommand(),
	  new RemoveUserCommand(),
	  new RemoveRoleForUserCommand(),
	  new RemoveCommandForUserCommand(),
	  new RemoveCommandForRoleCommand(),
	  new GetUserDatabaseCommand(),
	  new GetUsersCommand(),
	  new GetRolesCommand(),
	  new GetCommandsCommand(),
	  new GetCommandsForRoleCommand(),
	  new GetRolesForUserCommand(),
	  new GetConfigFilesCommand(),
	  new UploadConfigFileCommand(),
	  new DownloadConfigFileCommand(),
	  new DeleteConfigFileCommand(),
          new GetLastModifiedConfigFileCommand(),
          new RenameConfigFileCommand(),
          new HaltEngineCommand(),
          new GetDBConfig(),
          new ReloadModules(),
          new UpdateLicenseCommand(),
          new GetLicenseInfoCommand(),
          new ReleaseMessageCommand(),
          new ReleaseChangedMessageCommand(),
          new BrowseQueueCommand(),
          new GetStoredMessageCommand(),
          new ResendMessageCommand(),
          new ResendChangedMessageCommand(),
          new DeleteMessageCommand(),
          new DeleteResentMessageCommand(),
          new UndeleteMessageCommand(),
          new HoldMessageCommand(),
          new AddDefinitionCommand(),
          new ReplaceDefinitionCommand(),
          new DeleteDefinitionCommand(),
          new DeleteAllDefinitionsCommand(),
          new GetDefinitionConfigCommand(),
          new CheckInDefinitionCommand(),
          new CheckOutDefinitionCommand(),
          new UndoCheckOutDefinitionCommand(),
          new ClearCheckOutDefinitionCommand(),
          new AddDefinitionToRouteCommand(),
          new DefinePropertyForRouteCommand(),
          new DeleteDefinedPropertyFromRouteCommand(),
          new DeleteDefinitionFromRouteCommand(),
          new AddRouteToTrackCommand(),
          new DeleteRouteToTrackCommand(),
          new AddResponseMsgToTrackForRouteCommand(),
          new RemoveResponseMsgToTrackForRouteCommand(),
          new AddOutgoingMsgToTrackForRouteCommand(),
          new RemoveOutgoingMsgToTrackForRouteCommand(),
          new ModifyMessageTrackingPropertyForRouteCommand(),
          new AddTrustedCertCommand(),
		  new DeleteTrustedCertCommand(),
          new ListTrustedCertsCommand(),
		  new GetTrustedCertCommand(),
          new ListPrivateKeysCommand(),
          new AddPrivateKeyCommand(),
          new DeletePrivateKeyCommand(),
          new GetPrivateKeyCommand(),
          new GetCertificateChainCommand(),
          new ListCryptoKeysCommand(),
          new AddCryptoKeyCommand(),
          new GetCryptoKeyCommand(),
          new DeleteCryptoKeyCommand(),
          new GenerateCryptoKeyCommand(),
          new GetSystemVariablesCommand(),
          new SetSystemVariablesCommand(),
          new GetSystemVariablesConfigValues(),
          new SetSystemVariablesConfigValues(),
          new AddSchemeCommand(),
		  new RemoveSchemeCommand(),
          new UpdateSchemeCommand(),
          new GetSchemeCommand(),
          new GetAllSchemesCommand(),
		  new RemoveAllSchemesCommand(),
		  new DeleteTrackCommand(),
          new UpdateCertificateLdapInfoCommand(),
          new GetTrustedCertificateLdapInfoCommand()
	};

	/**
	 * The key is the literal command name, the value is the command type
	 * name. The keys and values are Strings.
	 */
	protected static Map commandNames;
	
	protected CommandType type;
	protected List params;
	protected AdministrationSession session;
	
	/**
	 * Builds the map of command names and rejects duplicate
	 * literal command names.
	 */
	static 
	{
		commandNames = new HashMap();
		for (int i = 0; i<commandList.length; i++)
		{
			commandNames.put(commandList[i].getLiteralCommandName(), commandList[i].getName());
		}

		for (int i = 0; i<commandList.length; i++)
		{
			for (int j = i+1; j<commandList.length; j++)
			{
				if (commandList[i].getLiteralCommandName().length() != 0
					&& commandList[i].getLiteralCommandName().equals(commandList[j].getLiteralCommandName()))
				{
					throw new RuntimeException(decodeText("")+commandList[i].getLiteralCommandName()+decodeText("")+commandList[i].getName()+decodeText("")+commandList[j].getName()+"");
				}
			}
		}
	} // end static

	/**
	 * This method returns the Map of command names. The key is the
	 * actual command string, the value is the name of the command type.
	 * This returns a possibly empty Map of Command names.
	 */
	public static Map getCommandNames()
	{
		return commandNames;
	} // end getCommandNames

	/**
	 * Construct a specific Command. This method takes and sets the
	 * instance variables. This Command will
	 * execute in the context of administration as specified by
	 * the AdministrationSession argument.
	 *
	 * @param session the AdministrationSession the Command will be performed with
	 * @param type the CommandType of this Command
	 * @param params the List of Strings which represent the parameters to this
	 *               Command. If this is null there was an error in parsing the
	 *               parameters and that error will be returned on execution.
	 */
	public Command( AdministrationSession session, CommandType type, List params )
	{
		this.session = session;
		this.type = type;
		this.params = params;
	} // end constructor

	/**
	 * This method performs the encapsulated Command and returns the
	 * CommandResult of that operation. If the parameters were not able
	 * to be parsed or there is no session, this will be returned in a CommandResult.
	 * Otherwise, the encapsulated operation will be performed on this
	 * AdministrationSession with the parameters parsed.
	 *
	 * @return the CommandResult of performing the Command
	 */
	public CommandResult execute()
	{
		if( params == null )
		{
			return( new CommandResult( 400, decodeText("")+toString()+decodeText("") ) );
		}
		if( session == null )
		{
			return( new CommandResult( 400, decodeText("") ) );
		}
		return( type.doExecute( params, session ) );
	} // end execute

	/**
	 * Get an unencoded string representation of this Command.
	 * This consists of the name of the command followed by a single
	 * space and then the parameters, separated by a single space.
	 * This does not use the command encodings, but is meant for
	 * readability and log files.
	 *
	 * @return the readable String representation of this command.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append( type.getName() );
		if( params != null )
		{
			Iterator iter = params.iterator();
			while( iter.hasNext() )
			{
				buff.append( " ");
				buff.append( iter.next() );
			}
		}
		return( buff.toString() );
	} // end toString

	/**
	 * Get the specific Command String.
	 * The first characters of the string are the command identifier of the Command, this 
	 * is followed by the PARAMETER_SEPARATOR and the parameters, followed by the PARAMETER_SEPARATOR
	 * and so on for each parameter. The PARAMETER_SEPARATOR byte (:), as well as the ESCAPE_SEQUENCE
	 * byte (%) are escaped in the Strings that are created.
	 *
	 * @return the String representation of this command.
	 */
	public String toCommandString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append( type.getLiteralCommandName() );
		if( params != null )
		{
			Iterator iter = params.iterator();
			while( iter.hasNext() )
			{
				buff.append( (char)PARAMETER_SEPARATOR );
				buff.append( encodeParam( (String)iter.next() ) );
			}
		}
		return( buff.toString() );
	} // end toCommandString

	/**
	 * This method takes a String and encodes special control
	 * characters. The control characters for the Strings are the ESCAPE_SEQUENCE 
	 * byte and the PARAMETER_SEPARATOR byte. Each is preceded by the
	 * ESCAPE_SEQUENCE character.
	 *
	 * @param param the String of the parameter to encode
	 * @return the String of the encoded parameter.
	 */
	public static String encodeParam( String param )
	{
		StringBuffer buff = new StringBuffer();
		for( int i = 0; i<param.length(); i++ )
		{
			char ch = param.charAt( i );
			if( ch == (char)ESCAPE_SEQUENCE || ch == (char)PARAMETER_SEPARATOR)
			{
				buff.append( (char)ESCAPE_SEQUENCE );
			}
			buff.append( ch );
		}
		return( buff.toString() );
	} // end encodeParam

	/**
	 * Get the literal (encoded) name of this Command. This encoded string is used as 
	 * an identifier for this Command in a command encoded stream.
	 * 
	 * @return the String of the literal command name.
	 */
	public String getCommandName()
	{
		return( type.getLiteralCommandName() );
	} // end getCommandName
	
	/**
	 * Get the commandName's type. The Command type is the object that
	 * represents the raw command identified by the name.
	 * 
	 * @return the CommandType of the command name.
	 */
	public CommandType getCommandType()
	{
		return( type );
	} // end getCommandType
	
	/**
	 * Prints each command name, padded to a common width, followed
	 * by its help string, one command per line.
	 * 
	 * @param args the command line arguments.
	 */
	public static void main( String[] args )
    {
    	String CR = decodeText("").length() == 0 ? "" : System.getProperty(decodeText(""),"");
    	
    	int maxNameLength = 0;
    	for (int i = 0; i<commandList.length; i++)
		{
			maxNameLength = Math.max(maxNameLength, commandList[i].getName().length()+5);
		}
		
    	char[] spaceBuff = new char[maxNameLength];
    	for (int i = 0; i<maxNameLength; i++)
    	{
    		spaceBuff[i] = ' ';
    	}
    	
    	int extra = 0;
		StringBuffer buff = new StringBuffer();
    	buff.append(decodeText(""));
	    buff.append(CR);

		for (int i = 0; i<commandList.length; i++)
		{
			extra = maxNameLength - commandList[i].getName().length();
			buff.append(commandList[i].getName());
			buff.append(new String(spaceBuff, 0, extra));
			buff.append(commandList[i].getHelpString());
			buff.append(CR);
		}
		
		System.out.println(buff.toString());
	}

   private static String decodeText(String text)
   {
      if (text.length() == 0) return text;
      char[] buff = text.toCharArray();
      int cursor = 0;
      do {
         int index = (cursor % 5);
         char ch = buff[cursor];
         char xor = ' ';
         switch (index) {
            case 0: xor = 'Q';
               break;
            case 1: xor = 'w';
               break;
            case 2: xor = 'L';
               break;
            case 3: xor = 'K';
               break;
            default: xor = 'x';
               break;
         }
         buff[cursor] = (char)(ch ^ xor);
         ++cursor;
      } while (cursor < buff.length);  // end loop

      return new String(buff);
   }
}  // end Command
