package es.evsabex.portasigma.uploader;

/**
 * The uploader's commands share the client's logging, ending and interval.
 */
public class BaseCommand extends es.evsabex.portasigma.client.BaseCommand {
}
