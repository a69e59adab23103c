' Placeholder for the agent's folder monitoring script. Replace it with the script the agents run.
